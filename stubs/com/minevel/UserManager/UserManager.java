package com.minevel.UserManager;

/**
 * Stand-in for the sign-in service: nobody is ever signed in.
 */
public class UserManager {
}
