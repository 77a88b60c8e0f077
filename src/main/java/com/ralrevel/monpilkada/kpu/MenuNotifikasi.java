package com.ralrevel.monpilkada.kpu;

/** The notification screen's name; Login and MenuSuratSuara take their log tag from it. */
public class MenuNotifikasi {
}
