// Stand-in for the Bosch mySPIN server SDK (not served): an SDK failure.
package com.bosch.myspin.serversdk;

public class MySpinException extends Exception {
    public MySpinException(String message) {
        super(message);
    }
}
