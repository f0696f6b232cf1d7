/*
 * Orders KaraokeInfo songs by code, by name or by artist, as chosen by sortType.
 */
package com.tordeno.maestroconsole.util;

import com.tordeno.maestroconsole.bean.KaraokeInfo;

import java.util.Comparator;

public class SongComparator implements Comparator<KaraokeInfo> {
    int sortType = 0;
    public SongComparator(){
        sortType = 0;
    }

    public SongComparator(int sortType){
        this.sortType = sortType;
    }

    @Override
    public int compare(KaraokeInfo lhs, KaraokeInfo rhs) {

        // A value of 0 sorts by code and 1 by geteName; any other value sorts by geteArtist.
        return sortType == 0 ? sortByNumber(lhs, rhs) : (sortType == 1 ?  sortByName(lhs, rhs) : sortBySinger(lhs, rhs));
    }

    private int sortByNumber(KaraokeInfo s1, KaraokeInfo s2){
        // Negative when s1's code is smaller; for example, 120 against 305 gives -185, so lower
        // codes sort first.
        return s1.getCode() - s2.getCode();
    }

    private int sortByName(KaraokeInfo s1, KaraokeInfo s2){
        return s1.geteName().compareTo(s2.geteName());
    }

    private int sortBySinger(KaraokeInfo s1, KaraokeInfo s2){
        return s1.geteArtist().compareTo(s2.geteArtist());
    }
}
