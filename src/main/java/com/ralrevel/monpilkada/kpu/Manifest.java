/*
 * Defines a permission name string constant, nested under a permission class.
 */
package com.ralrevel.monpilkada.kpu;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.ralrevel.monpilkada.kpu.permission.C2D_MESSAGE";
    }
}
