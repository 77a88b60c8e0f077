/*
 * Holds the web service base address that other code appends endpoint names to.
 */
package com.ralrevel.monpilkada.kpu;

public class Global {

    public static String URL_1g = "https://webservice-host.example/monpil/webservices/";

    public static String URL = URL_1g;
}
