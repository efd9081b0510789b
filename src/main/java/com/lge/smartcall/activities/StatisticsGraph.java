/*
 * Builds a preference row that shows what share of outgoing calls went to each buyer, read from
 * the "outgoing_calls" preferences file, where each key is a buyer id and each value a call count.
 * Every constructor runs initStatsView, which inflates the layout, reads counts and SIM slots,
 * works out totals and ratios, fills a legend of up to four colored items and wires a reset
 * button. Reset zeroes every stored count and rebuilds the whole view. getView hands back the one
 * prebuilt view, and onBindView recomputes SIM colors and refills the legend.
 */
package com.lge.smartcall.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.SIMReader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The legend has four fixed slots, so at most four entries are shown; mTotal is the sum of all
 * counts and decides whether the legend is drawn at all.
 */
public class StatisticsGraph extends Preference
{

    private LinearLayout mLegendView;
    private View mStatsView;
    private int mTotal;
    private TextView mTitle;
    private TextView mSummary;
    /**
     * Set when the total is zero, so setEnabled(true) does not bring back an empty legend.
     */
    private boolean legendDisabled = false;
    private Button mResetButton;
    /**
     * Sorted by descending count after readCounts; populateStatsView relies on this order to keep
     * the top three.
     */
    private List<BuyerStat> mBuyersStats;
    /**
     * Holds only slots that have a SIM inserted, so a list index is not a slot number.
     */
    private List<SimInfo> mSimsInfo;

    private class SimInfo
    {
        public Buyer mBuyer = null;
        public int simColor = -1;
    }

    /**
     * One legend candidate, with its count, its share of the total, and the inserted SIM of the
     * same buyer if there is one.
     */
    private class BuyerStat implements Comparable<BuyerStat>
    {
        public Buyer mBuyer;
        public int mCount;
        public double mRatio = 0;
        public SimInfo mInfo;

        @Override
        public int compareTo(BuyerStat another)
        {
            // Orders by count; on equal counts, an entry backed by an inserted SIM ranks above one
            // without. With reverse order, counts 5 (no SIM) and 5 (SIM) sort as the SIM entry
            // first.
            int result = 0;
            if (this.mCount < another.mCount)
            {
                result = -1;
            }
            else if (this.mCount > another.mCount)
            {
                result = 1;
            }
            else if (this.mInfo != null && another.mInfo == null)
            {
                result = 1;
            }
            else if (this.mInfo == null && another.mInfo != null)
            {
                result = -1;
            }

            return result;
        }

    }

    public StatisticsGraph(Context context)
    {
        super(context);
        init();
    }

    public StatisticsGraph(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public StatisticsGraph(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        initStatsView();
    }

    /**
     * Inflated without a parent, so the view is built once here and is not tied to any list row.
     */
    private void loadLayouts()
    {
        mStatsView = LayoutInflater.from(getContext()).inflate(R.layout.statistics_graph_layout, null, false);
        mLegendView = (LinearLayout) mStatsView.findViewById(R.id.legend);
        mTitle = (TextView) mStatsView.findViewById(R.id.title);
        mSummary = (TextView) mStatsView.findViewById(R.id.total);
        mResetButton = (Button) mStatsView.findViewById(R.id.reset_button);
    }

    public void initStatsView()
    {
        loadLayouts();

        // Order matters: the total needs the stats list from readCounts, and the ratios need the
        // total.
        readCounts();
        calculateCountTotal();
        calculateRatios();

        if (mTotal == 0)
        {
            mLegendView.setVisibility(View.GONE);
            legendDisabled = true;
        }
        else
        {
            populateStatsView();
        }

        // The layout's own text serves as the singular format string; above one call the plural
        // string replaces it. Both are formatted with the total.
        String summaryText = mSummary.getText().toString();

        if (this.mTotal > 1)
        {
            summaryText = getContext().getString(R.string.stats_total_plural);
        }

        this.mSummary.setText(String.format(summaryText, this.mTotal));

        mResetButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The transparent background lets the custom dialog layout set on the next line
                // supply all the visible framing.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setContentView(R.layout.dialog_textview_reset);

                TextView negativeBtn = (TextView) dialog.getWindow().getDecorView()
                        .findViewById(R.id.NoButtonTextView);
                TextView positiveBtn = (TextView) dialog.getWindow().getDecorView()
                        .findViewById(R.id.YesButtonTextView);

                negativeBtn.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.cancel();
                    }
                });

                positiveBtn.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        reset();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // Each confirmed reset increments an int under "statistics" in the default
                        // preferences, starting from 0.
                        int prevFlag = prefs.getInt("statistics", 0);
                        prefs.edit().putInt("statistics", prevFlag + 1).commit();
                        dialog.cancel();
                    }
                });
            }
        });
    }

    private void reset()
    {
        // Keys are kept and only values are set to 0, so buyers stay listed with zero counts.
        SharedPreferences outgoing = getContext().getSharedPreferences("outgoing_calls", Context.MODE_PRIVATE);
        Map<String, ?> map = outgoing.getAll();

        Set<String> keys = map.keySet();
        SharedPreferences.Editor edit = outgoing.edit();

        for (String key : keys)
        {
            edit.putInt(key, 0);
        }

        edit.commit();

        // Rebuilding inflates a new view, so the previous view and its listeners are no longer
        // used by getView.
        initStatsView();
    }

    private void calculateCountTotal()
    {
        this.mTotal = 0;
        for (BuyerStat b : this.mBuyersStats)
        {
            this.mTotal += b.mCount;
        }
    }

    private void calculateRatios()
    {
        if (this.mTotal == 0)
            return;

        for (BuyerStat b : this.mBuyersStats)
        {
            // Example: counts 2 and 1 give a total of 3 and ratios 0.667 and 0.333.
            b.mRatio = (double) b.mCount / (double) this.mTotal;
        }
    }

    /**
     * Maps a legend position to its layout item: 0 to 2 map to items 1 to 3, and every higher
     * index maps to item 4. The collapsed list never has more than four entries, so indices stay
     * within 0 to 3.
     */
    private int getResKey(int index)
    {
        int resKey;

        if (index == 0)
        {
            resKey = R.id.legend_item_1;
        }
        else if (index == 1)
        {
            resKey = R.id.legend_item_2;
        }
        else if (index == 2)
        {
            resKey = R.id.legend_item_3;
        }
        else
        {
            resKey = R.id.legend_item_4;
        }

        return resKey;
    }

    private void populateStatsView()
    {
        Log.d("Stats", "mBuyersStats Size: " + this.mBuyersStats.size());
        List<BuyerStat> filteredStats = new ArrayList<BuyerStat>();

        // Zero-count entries get no legend slot.
        for (BuyerStat b : this.mBuyersStats)
        {
            if (b.mCount > 0)
            {
                filteredStats.add(b);
            }
        }

        Log.d("Stats", "Filtered list: " + filteredStats.size());

        List<BuyerStat> collapsedList = new ArrayList<StatisticsGraph.BuyerStat>();
        int i;
        // With more than four entries, the top three are kept and the rest fold into one "etc"
        // entry. Example: counts 5,4,3,2,1 become 5,4,3 and an "etc" of 3.
        if (filteredStats.size() <= 4)
        {
            collapsedList = filteredStats;
        }
        else
        {
            // add first three elements
            for (i = 0; i < 3; i++)
            {
                collapsedList.add(filteredStats.get(i));
            }

            BuyerStat others = new BuyerStat();
            others.mInfo = null;
            Buyer dummyBuyer = new Buyer();
            dummyBuyer.setName(getContext().getResources().getString(R.string.stats_etc));
            others.mBuyer = dummyBuyer;
            others.mCount = 0;

            // Runs over the sorted full list rather than the filtered one; the extra entries it
            // passes over are zero counts, so the sum matches the folded entries.
            for (i = 3; i < this.mBuyersStats.size(); i++)
            {
                others.mCount += this.mBuyersStats.get(i).mCount;
            }

            collapsedList.add(others);
        }

        Log.d("Stats", "collapsed list size: " + collapsedList.size());

        double percentage = 0;
        double percentageTotal = 0;

        for (i = 0; i < collapsedList.size(); i++)
        {
            // The last entry takes 100 minus the earlier percentages, so the shown values add up
            // to 100. This also covers the "etc" entry, whose ratio stays 0. Example: counts 2 and
            // 1 give 66.7% and then 100 - 66.67 = 33.3%.
            if (i + 1 == collapsedList.size())
            {
                percentage = 100.0 - percentageTotal;
            }
            else
            {
                percentage = collapsedList.get(i).mRatio * 100;
                percentageTotal += percentage;
            }

            LinearLayout item = (LinearLayout) mLegendView.findViewById(getResKey(i));
            View colorRect = item.findViewById(R.id.color_rect);
            colorRect.setBackgroundColor(SIMReader.getSimThemeBackgroundColor(getContext(),
                    2, collapsedList.get(i).mBuyer.getName()));

            TextView carrierName = (TextView) item.findViewById(R.id.carrier);
            carrierName.setText(collapsedList.get(i).mBuyer.getName());

            TextView percentageText = (TextView) item.findViewById(R.id.percentage);

            // "#.#" shows at most one decimal and drops a trailing zero, so 50.0 shows as "50%".
            DecimalFormat percentageFormat = new DecimalFormat("#.#");
            String percentageString = percentageFormat.format(percentage) + "%";

            percentageText.setText(percentageString);
        }

        // Only called when the total is above zero, so at least one entry exists here; the unused
        // items are removed and the weight sum matches the remaining count so they fill the row.
        if (collapsedList.size() < 4)
        {
            removeViews(collapsedList.size());
            mLegendView.setWeightSum(collapsedList.size());
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The title, summary and button follow the enabled state; the legend is shown only if it
        // had data.
        if (enabled)
        {
            if (!this.legendDisabled)
            {
                this.mLegendView.setVisibility(View.VISIBLE);
            }

            mTitle.setEnabled(true);
            mSummary.setEnabled(true);
            mResetButton.setEnabled(true);
        }
        else
        {
            this.mLegendView.setVisibility(View.GONE);
            mTitle.setEnabled(false);
            mSummary.setEnabled(false);
            mResetButton.setEnabled(false);
        }
    }

    private Set<String> buyersIds(List<Buyer> buyers)
    {
        Set<String> ids = new HashSet<String>();

        for (Buyer b : buyers)
        {
            ids.add(Long.toString(b.getBid()));
        }

        return ids;
    }

    /**
     * Scans every buyer and every code with no early exit, so the last buyer holding the code
     * wins; null if none matches.
     */
    private Buyer findBuyerByCode(String code, List<Buyer> buyers)
    {
        Buyer buyer = null;

        for (Buyer b : buyers)
        {
            for (String c : b.getCode())
            {
                if (c.equals(code))
                {
                    buyer = b;
                }
            }
        }

        return buyer;
    }

    /**
     * Returns the last buyer with that id, or null.
     */
    private Buyer findBuyerByBid(long bid, List<Buyer> buyers)
    {
        Buyer buyer = null;

        for (Buyer b : buyers)
        {
            if (bid == b.getBid())
            {
                buyer = b;
            }
        }

        return buyer;
    }

    private List<SimInfo> readSimInfo(List<Buyer> buyers)
    {
        List<SimInfo> insertedSims = new ArrayList<StatisticsGraph.SimInfo>();

        int i;
        int numSlots = SIMReader.getNumberOfSlots();

        for (i = 0; i < numSlots; i++)
        {
            String code = SIMReader.getSimCode(i);

            // A null or empty code means the slot is empty, and no entry is stored for it.
            if (code != null && !code.equals(""))
            {
                SimInfo simInfo = new SimInfo();
                Log.d("Stats", "Code: " + code);
                simInfo.mBuyer = this.findBuyerByCode(code, buyers);
                if (simInfo.mBuyer == null)
                {
                    Buyer b = new Buyer();
                    b.setName("SIM" + (i + 1));
                    b.setSubscription(i);
                    b.setBid((long) b.getName().hashCode());
                    b.setCode(SIMReader.getSimCode(i));
                    simInfo.mBuyer = b;
                }
                // The color is looked up from the slot found for the buyer's code, not from the
                // loop index.
                simInfo.simColor = SIMReader.getSimThemeBackgroundColor(getContext(),
                        SIMReader.search4slot(simInfo.mBuyer.getCode(), getContext()), simInfo.mBuyer.getName());
                insertedSims.add(simInfo);
            }
            else
            {
                Log.d("Stats", "No sim on slot: " + i);
            }
        }

        return insertedSims;
    }

    private void reloadSimColors()
    {
        int i;
        int numSlots = SIMReader.getNumberOfSlots();
        // only inserted SIMs are stored, so the list may be shorter than the slot count
        for (i = 0; i < numSlots && i < this.mSimsInfo.size(); i++)
        {
            SimInfo info = this.mSimsInfo.get(i);

            if (info != null)
            {
                info.simColor = SIMReader.getSimThemeBackgroundColor(getContext(),
                        SIMReader.search4slot(info.mBuyer.getCode(), getContext()), info.mBuyer.getName());
            }
        }
    }

    /**
     * Null entries and entries without a buyer are skipped; the last match wins.
     */
    private SimInfo findSimByBid(long bid, List<SimInfo> simInfo)
    {
        SimInfo info = null;

        for (SimInfo s : simInfo)
        {
            if (s != null && s.mBuyer != null && s.mBuyer.getBid() == bid)
            {
                info = s;
            }
        }

        return info;
    }

    @SuppressWarnings("unused")
    private int numberOfInsertedSIMs()
    {
        int n = 0;

        for (SimInfo s : this.mSimsInfo)
        {
            if (s != null)
            {
                n++;
            }
        }

        return n;
    }

    private void readCounts()
    {
        // Counts are read directly from this preferences file; reset writes to the same file.
        SharedPreferences outgoing = getContext().getSharedPreferences("outgoing_calls", Context.MODE_PRIVATE);

        BuyerController buyerController = new BuyerController(getContext());
        List<Buyer> buyers = buyerController.getAllBuyers();

        if (buyers == null || buyers.size() == 0)
        {
            if (buyers == null)
            {
                Log.d("Stats", "Null buyers");
            }
            else
            {
                if (buyers.size() == 0)
                {
                    Log.d("Stats", "0 buyers");
                }
            }

        }

        // Throws if buyers is null, since the check above only logs.
        for (Buyer b : buyers)
        {
            Log.d("Stats", b.getName());
            Log.d("Stats", "" + b.getBid());
        }

        // keys is taken before the zero entries below are committed, so buyers added in this pass
        // are not counted now; their count would be 0 anyway.
        Map<String, ?> map = outgoing.getAll();
        Set<String> keys = map.keySet();
        Set<String> bids = this.buyersIds(buyers);
        // What remains is the ids of buyers with no stored count yet, each seeded with 0.
        bids.removeAll(keys);

        SharedPreferences.Editor edit = outgoing.edit();

        for (String bid : bids)
        {
            edit.putInt(bid, 0);
        }

        edit.commit();

        this.mSimsInfo = this.readSimInfo(buyers);

        this.mBuyersStats = new ArrayList<StatisticsGraph.BuyerStat>();
        for (String k : keys)
        {
            // The key "-1" never becomes a legend entry.
            if (!k.equals("-1"))
            {
                BuyerStat stat = new BuyerStat();
                // The key must parse as a long or this throws. A key with no matching buyer (one
                // no longer in the buyer list) is left out, as it has no name to show.
                stat.mBuyer = findBuyerByBid(Long.parseLong(k), buyers);
                stat.mCount = outgoing.getInt(k, 0);
                Log.d("Stats", "Key: " + k);
                stat.mInfo = this.findSimByBid(Long.parseLong(k), this.mSimsInfo);
                if (stat.mBuyer != null)
                {
                    this.mBuyersStats.add(stat);
                }
            }
        }

        // Reverse of compareTo: highest count first, and entries with a SIM first when counts are
        // equal.
        Collections.sort(this.mBuyersStats, Collections.reverseOrder());
    }

    /**
     * Removes items from the end: with 2 entries, items 4 and 3 go; with 1, items 4, 3 and 2 go.
     */
    private void removeViews(int nViews)
    {
        if (nViews < 4)
        {
            mLegendView.removeView(mLegendView.findViewById(R.id.legend_item_4));
        }
        if (nViews < 3)
        {
            mLegendView.removeView(mLegendView.findViewById(R.id.legend_item_3));
        }
        if (nViews < 2)
        {
            mLegendView.removeView(mLegendView.findViewById(R.id.legend_item_2));
        }
    }

    @Override
    public View getView(View convertView, ViewGroup parent)
    {
        return mStatsView;
    }

    @Override
    public void onBindView(View view)
    {
        // SIM colors are refreshed before the legend is refilled, since the theme for a slot may
        // have changed since the view was built.
        reloadSimColors();
        if (this.mTotal != 0)
        {
            populateStatsView();
        }
    }
}
