package com.minevel.Views;

/**
 * The tab bar; this part of the program only keeps a reference to it.
 */
public class TabBarView {
}
