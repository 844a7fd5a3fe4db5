package com.minevel.GenericViews;

/**
 * The image editor's navigator; this part of the program only keeps a reference to it.
 */
public class NavigatorController {
}
