/*
 * Serializable contact record whose identity, for equality and hashing, is its display name plus
 * email.
 */
package com.lanvelix.micasa.models;

import java.io.Serializable;

public class Contact implements Serializable {

	private static final long serialVersionUID = -3436874047741629705L;

	private long mId;
	private String mDisplayName;
	private String mEmail;
	private String mPhotoId;
	
	public void setId(long value) {
		mId = value;
	}
	
	public long getId() {
		return mId;
	}
	
	public void setDisplayName(String value) {
		mDisplayName = value;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public void setEmail(String value) {
		mEmail = value;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public void setPhotoId(String value) {
		mPhotoId = value;
	}
	
	public String getPhotoId() {
		return mPhotoId;
	}
	
	/**
	 * Two contacts are equal when display names and emails match, with null matching only null; id
	 * and photo id are ignored, so the same person listed under two ids counts as one contact.
	 */
	@Override
	public boolean equals(Object contact) {
		boolean result = false;
		if (contact != null) {
			Contact other = (Contact) contact;
			if ((mDisplayName == null ? other.getDisplayName() == null : mDisplayName.equals(other.getDisplayName()))
					&& (mEmail == null ? other.getEmail() == null : mEmail.equals(other.getEmail()))) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Mixes the same two fields as equals, hash = 31 * name hash + email hash with null counted as
	 * 0, so equal contacts share a hash.
	 */
	@Override
	public int hashCode() {
		int hash = mDisplayName == null ? 0 : mDisplayName.hashCode();
		return 31 * hash + (mEmail == null ? 0 : mEmail.hashCode());
	}
}
