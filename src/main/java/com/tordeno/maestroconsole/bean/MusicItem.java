/*
 * Holds one song's number, title, singer and nation code as plain fields with getters and setters.
 * BLEUtils.readItem fills each of them from one musicDB row.
 */
package com.tordeno.maestroconsole.bean;

/**
 * One song row of the BLE song pack.
 */
public class MusicItem {

    private int songNumber;
    private String songName;
    private String singer;
    private int nation;

    public MusicItem() {
    }

    public int getSongNumber() {
        return songNumber;
    }

    /**
     * This is the value that queryItemByNumber matches against the number column.
     */
    public void setSongNumber(int songNumber) {
        this.songNumber = songNumber;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    // 2 = Arabic
    public int getNation() {
        return nation;
    }

    public void setNation(int nation) {
        this.nation = nation;
    }

}
