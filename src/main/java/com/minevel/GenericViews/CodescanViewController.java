package com.minevel.GenericViews;

/**
 * The code scanner screen; this part of the program only keeps a reference to it.
 */
public class CodescanViewController {
}
