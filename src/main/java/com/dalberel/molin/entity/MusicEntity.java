package com.dalberel.molin.entity;

/**
 * The song the player holds: its title, its file and its lyrics.
 */
public class MusicEntity {
    private String title;
    private String filePath;
    private String lrc;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLrc(String lrc) {
        this.lrc = lrc;
    }
}
