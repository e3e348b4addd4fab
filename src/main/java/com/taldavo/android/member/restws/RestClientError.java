package com.taldavo.android.member.restws;

/**
 * The JSON body of a REST error: the reasons of the online-care and umbrella services, the CSR phone
 * number to call and a message.
 */
public class RestClientError {

    private RestClientErrorReason olcError;
    private RestClientErrorReason umbrellaError;
    private String csrPhoneNumber;
    private String message;

    public RestClientErrorReason getOlcError() {
        return olcError;
    }

    public RestClientErrorReason getUmbrellaError() {
        return umbrellaError;
    }

    public String getCsrPhoneNumber() {
        return csrPhoneNumber;
    }

    public String getMessage() {
        return message;
    }
}
