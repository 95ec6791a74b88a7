/*
 * Plain data holder for one track, with getters and setters for most fields. Author and album can
 * be set but not read back. equals compares all six fields with Objects.equals, so nulls match
 * nulls, and hashCode hashes the same six fields to keep the two consistent.
 */
package com.vellenia.audiolibrary.mediaplayer.model;

import java.util.Objects;

/**
 * 本地音乐。url 是文件路径，totalTime 是毫秒时长（字符串）；按值相等，MusicLoader 靠 contains 去重。
 */
public class Music {
    /**
     * id and url are public and can be assigned directly. Both feed equals and hashCode, so
     * changing either while the object sits in a hash-based collection makes it unfindable there.
     */
    public String id;
    public String url;
    private String name;
    private String author;
    private String album;
    private String totalTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Music)) return false;
        Music m = (Music) o;
        return Objects.equals(id, m.id) && Objects.equals(url, m.url) && Objects.equals(name, m.name)
                && Objects.equals(author, m.author) && Objects.equals(album, m.album)
                && Objects.equals(totalTime, m.totalTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, url, name, author, album, totalTime);
    }
}
