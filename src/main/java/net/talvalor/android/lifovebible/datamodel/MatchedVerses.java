/*
 * Holds a pair of verse strings, primary and secondary, each starting as an empty string rather
 * than null until a setter is called.
 */
package net.talvalor.android.lifovebible.datamodel;

public class MatchedVerses {
    String primaryVerse, secondaryVerse;
    public MatchedVerses(){
        primaryVerse = "";
        secondaryVerse = "";
    }

    public void setPrimaryVerse(String verse) {
        primaryVerse = verse;
    }

    public void setSecondaryVerse(String verse) {
        secondaryVerse = verse;
    }

    public String getPrimaryVerse() {
        return primaryVerse;
    }

    public String getSecondaryVerse() {
        return secondaryVerse;
    }
}
