/*
 * Keeps one shared CharacterParser, created at class load and returned by getInstance.
 */
package com.tordeno.maestroconsole.util;

public class CharacterParser {

    private static CharacterParser characterParser = new CharacterParser();

    public static CharacterParser getInstance() {
        return characterParser;
    }

}
