package com.fenreren.rasa;

/**
 * Holds the app's custom permission names as string constants.
 */
public final class Manifest {
public static final class permission {
/** Permission that C2DM Data Message */
public static final String C2D_MESSAGE="com.fenreren.rasa.permission.C2D_MESSAGE";
}
}
