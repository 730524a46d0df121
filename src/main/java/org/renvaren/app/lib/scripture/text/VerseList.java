package org.renvaren.app.lib.scripture.text;

import java.util.ArrayList;

/**
 * The numbers of the verses selected in the viewer, in order.
 */
public class VerseList extends ArrayList<Integer> {
}
