/*
 * Mutable holder of one song's numbers and text, filled field by field through setters. Only code,
 * type, name, eName, artist, eArtist and artistSpell have getters. The other fields can be set but
 * are never read back through this class.
 */
package com.tordeno.maestroconsole.bean;

/**
 * One song row of the Wi-Fi song database. Recordings reuse it: name is the file name,
 * artistSpell the date text and artist the absolute path.
 */
public class KaraokeInfo {

    /**
     * _id and id are separate fields: set_id and setId write different ones, and neither has a
     * getter.
     */
    private int _id;
    private int id;
    private int code;
    private int type;
    private int characters;
    private int orderTime;
    private int track;
    private int available;
    private int favorite;
    private String name;
    private String eName;
    private String fileName;
    private String artist;
    private String eArtist;
    private String artistSpell;
    private String language;
    private String spell;
    private String thumbnail;

    /**
     * Until a setter runs, every int field is 0 and every String field is null.
     */
    public KaraokeInfo() {
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    // 2 = Arabic
    public int getType() {
        return type;
    }

    public void setType(int type) {
        // Any int is accepted; 2 is the only value given a meaning in this file.
        this.type = type;
    }

    public void setCharacters(int characters) {
        this.characters = characters;
    }

    public void setOrderTime(int orderTime) {
        this.orderTime = orderTime;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String geteName() {
        return eName;
    }

    public void seteName(String eName) {
        this.eName = eName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * For a recording this returns a file path rather than a performer, so callers must know which
     * kind of row they hold.
     */
    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String geteArtist() {
        return eArtist;
    }

    public void seteArtist(String eArtist) {
        this.eArtist = eArtist;
    }

    /**
     * For a recording this holds date text rather than a spelling, as with artist above.
     */
    public String getArtistSpell() {
        return artistSpell;
    }

    public void setArtistSpell(String artistSpell) {
        this.artistSpell = artistSpell;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSpell(String spell) {
        this.spell = spell;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

}
