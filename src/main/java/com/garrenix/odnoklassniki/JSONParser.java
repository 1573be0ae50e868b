package com.garrenix.odnoklassniki;

/**
 * OK's API calls go the same way as Facebook's: a UTF-8 form POST whose reply is read as JSON,
 * null on any failure.
 */
public class JSONParser extends com.garrenix.facebook.JSONParser {
}
