package com.lanvelix.micasa.models;

import android.accounts.Account;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This class represents the generic account model.
 */
public class GenericAccount implements Serializable {

    /** To make Java shut up about serialization */
    private static final long serialVersionUID = -1329829108456867422L;

    /** This will represent an application account */
    private String mId;

    /** The account's email address */
    private String mEmail;

    /** The account's password */
    private String mPassword;

    /** This will represent an integrated account */
    private transient Account mPhoneAccount;

    /** The platform account's name, kept so the integrated account can be rebuilt */
    private String mPhoneAccountName;

    /** The platform account's type, kept so the integrated account can be rebuilt */
    private String mPhoneAccountType;

    /**
     * Get the account's identifier.
     *
     * @return the account's id
     */
    public String getId() {
        // Integrated accounts have no separate id. The platform account name is used as both id
        // and email.
        return (isIntegrated()) ? mPhoneAccount.name : mId;
    }

    /**
     * Get the account's email address.
     *
     * @return the account's email
     */
    public String getEmail() {
        // For integrated accounts setEmail has no visible effect, because the platform account
        // name always wins.
        return (isIntegrated()) ? mPhoneAccount.name : mEmail;
    }

    /**
     * Set the account's email address.
     *
     * @param email the account's email address
     */
    public void setEmail(final String email) {
        mEmail = email;
    }

    /**
     * Return the account's password.
     *
     * @return the account's password
     */
    public String getPassword() {
        // Returned as stored. An integrated account has no password unless one is set.
        return mPassword;
    }

    /**
     * Set the account's password.
     *
     * @param password the account's password
     */
    public void setPassword(final String password) {
        mPassword = password;
    }

    /**
     * Return the underlying platform/phone account.
     *
     * @return the underlying platform account
     */
    public Account getPhoneAccount() {
        return mPhoneAccount;
    }

    /**
     * Determine which kind of account is used.
     *
     * @return true, if this was an integrated account
     */
    public boolean isIntegrated() {
        // The only switch between the two kinds: an account is integrated exactly when it wraps a
        // platform account.
        return (mPhoneAccount != null);
    }

    /**
     * The Generic Constructor.
     *
     * @param id an account identifier
     * @param email the user's email address
     * @param password the user's password
     */
    public GenericAccount(final String id, final String email, final String password) {
        mId = id;
        mEmail = email;
        mPassword = password;
    }

    /**
     * The phone account constructor.
     *
     * @param phoneAccount the Android phone account
     */
    public GenericAccount(final Account phoneAccount) {
        mPhoneAccount = phoneAccount;
        if (phoneAccount != null) {
            mPhoneAccountName = phoneAccount.name;
            mPhoneAccountType = phoneAccount.type;
        }
    }

    private void readObject(final ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (mPhoneAccountName != null && mPhoneAccountType != null) {
            mPhoneAccount = new Account(mPhoneAccountName, mPhoneAccountType);
        }
    }
}
