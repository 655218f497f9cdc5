package com.lanvelix.micasa.db;

/**
 * Declares no fields or methods.
 */
public class PhoneAccountHelper
{
}
