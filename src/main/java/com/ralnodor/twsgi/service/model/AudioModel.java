/*
 * Holds the fields of one playable audio item. MediaPlayerUtil and the notification receiver read
 * only url and title from it, to set the player's path and displayed title. Only id, title,
 * subtitle and url have setters, and the remaining fields have no accessors here.
 */
package com.ralnodor.twsgi.service.model;

/**
 * 播放音频涉及到的属性
 */
public class AudioModel {

    private Long id;

    private String title;


    private String subtitle;


    private String imgUrl;

    private String url;


    private String publishTime;

    private String createTime;


    private String updateTime;


    private int delFlag;


    private int count;


    private int duration;

    public AudioModel() {

    }


    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subtitle;
    }

    /**
     * Takes a primitive long, which is boxed into the Long field.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subtitle = subTitle;
    }


    public void setUrl(String url) {
        this.url = url;
    }

}
