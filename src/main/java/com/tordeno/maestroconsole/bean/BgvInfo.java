/*
 * Plain data holder for one background video: its title, description, remote addresses and local
 * paths for the video and its thumbnail, a download state, and the two views of its list row. It
 * has only a constructor, getters and setters, so any rule about states, paths or views is kept by
 * the callers.
 */
package com.tordeno.maestroconsole.bean;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One background video entry of bgv.xml.
 */
public class BgvInfo {

    private String title;
    private String desc;
    private String bgvUrl;
    /**
     * No link is kept between a URL and its path; each is set on its own and starts as null.
     */
    private String bgvPath;
    private String thumbUrl;
    private String thumbPath;
    // 0 idle, 1 downloading, 2 done
    private int state;
    // views of the item_bgv row showing the download
    private ProgressBar progressBar;
    /**
     * Both view fields start null and are set only through their setters, so code reading them
     * must allow for null.
     */
    private TextView downloadBtn;

    public BgvInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBgvUrl() {
        return bgvUrl;
    }

    public void setBgvUrl(String bgvUrl) {
        this.bgvUrl = bgvUrl;
    }

    public String getBgvPath() {
        return bgvPath;
    }

    public void setBgvPath(String bgvPath) {
        this.bgvPath = bgvPath;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getState() {
        return state;
    }

    /**
     * No range check is made: any int is stored, not only the three states listed above.
     */
    public void setState(int state) {
        this.state = state;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public TextView getDownloadBtn() {
        return downloadBtn;
    }

    public void setDownloadBtn(TextView downloadBtn) {
        this.downloadBtn = downloadBtn;
    }

}
