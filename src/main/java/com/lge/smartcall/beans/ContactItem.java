/*
 * A read-only holder for a contact's id, raw id, name and number, set once in the constructor and
 * never changed, since the class has no setters.
 */
package com.lge.smartcall.beans;

public class ContactItem {

	private Long id;
	private Long rawId;
	private String name;
	private String number;

	public ContactItem(Long id, Long rawId, String name, String number) {
		this.id = id;
		this.rawId = rawId;
		this.name = name;
		this.number = number;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public Long getRawId() {
		return rawId;
	}

	public String getName() {
		return name;
	}

}
