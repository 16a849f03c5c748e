/*
 * Persists favorite songs in one SQLite table through a BaseDatabase subclass, exposed as a lazily
 * created, already opened singleton. Rows are written from a FavoriteEntity by column name and
 * read back as query maps, which toSong converts into FavoriteEntity objects returned as Songs.
 */
package com.dalberel.molin.d;

import android.content.Context;

import com.dalberel.molin.entity.FavoriteEntity;
import com.dalberel.molin.entity.Song;
import com.dalberel.molin.f.BaseDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoriteDao extends BaseDatabase{
    private static volatile FavoriteDao instance;


    private FavoriteDao(Context context) {
        super(context);
    }

    /**
     * Double-checked locking: the volatile field makes the fully opened instance visible to other
     * threads, and the lock on the BaseDatabase class object lets only one instance be built. The
     * context passed on the first call is the one kept.
     */
    public static FavoriteDao getInstance(Context context) {
        if (instance == null) {
            synchronized (BaseDatabase.class) {
                if (instance == null) {
                    // Published only once open, so no other thread sees an unopened database.
                    FavoriteDao dao = new FavoriteDao(context);
                    if(dao.getDatabase() == null || !dao.getDatabase().isOpen()){
                        dao.open();
                    }
                    instance = dao;
                }
            }
        }
        return instance;
    }

    @Override
    protected String getDatabaseName(Context ctx) {
        return "mlmusic_sql.db";
    }


    @Override
    protected String[] getCreateSql(Context ctx) {
        /**
         * title 标题
         * titleCN 标题中文
         * titleEN 标题英文
         * fileName 文件名
         * updateTime 更新时间
         * duration 音频时长
         */
        return new String[]{"CREATE TABLE Favoritelist (favoriteId INTEGER PRIMARY KEY AUTOINCREMENT,id INTEGER,title TEXT,titleCN TEXT,titleEN TEXT,fileName TEXT,musicName TEXT,updateTime TEXT,lrc TEXT,sequence INTEGER,isServer INTEGER,player TEXT,fileSize INTEGER,duration INTEGER)"};

    }

    @Override
    protected int getDatabaseVersion(Context ctx) {
        return 1;
    }

    @Override
    protected String[] getUpgradeSql(Context ctx) {
        return new String[0];
    }


    /**
     * Matches the favoriteId primary key, not the song id column; the id becomes a string bind
     * argument, so a null id is sent as the text "null".
     */
    public void deleteById(Integer id) {
        // delete favorite by id
        delete("Favoritelist", new String[]{"favoriteId"}, new String[]{""+id});
    }

    /**
     * Converts every matching row but returns only the first in the order the query yields them,
     * or null when no row has this file name.
     */
    public Song findByFileName(String fileName){
        //find favorite  by fileName and return song
        String sql = "select * from Favoritelist where fileName=?";
        List<Song> datas = new ArrayList<>();
        List<HashMap> data = query(sql, new String[]{fileName});
        for (HashMap hashMap : data) {
            datas.add(toSong(hashMap));
        }
        if(datas.size()>0) return datas.get(0);
        return null;
    }

    /**
     * Each row becomes a FavoriteEntity, and a new list is built on every call.
     */
    public ArrayList<Song> getAll() {
        //get all favorite from db
        String sql = "select * from Favoritelist";
        ArrayList<Song> datas = new ArrayList<>();
        List<HashMap> data = query(sql, null);
        for (HashMap hashMap : data) {
            datas.add(toSong(hashMap));
        }
        return datas;

    }

    /**
     * favoriteId is left out so AUTOINCREMENT assigns it, and sequence, isServer and player are
     * never written; saving the same song twice stores two rows, since no column but the key is
     * unique.
     */
    public void save(FavoriteEntity favorite) {
        Map<String ,Object> data = new HashMap<String,Object>();
        data.put("id",favorite.getId());
        data.put("duration",favorite.getDuration());
        data.put("fileName",favorite.getFileName());
        data.put("fileSize",favorite.getFileSize());
        data.put("lrc",favorite.getLrc());
        data.put("musicName",favorite.getMusicName());
        data.put("title",favorite.getTitle());
        data.put("titleCN",favorite.getTitleCN());
        data.put("titleEN",favorite.getTitleEN());
        Date now = new Date();
        // Local time in the device's default time zone, as text in the form yyyy-MM-dd HH:mm:ss;
        // toSong reads this string back into updateTime.
        data.put("updateTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        insert("Favoritelist",data);
    }

    /**
     * Matches keys case-insensitively and skips null values, leaving those fields at their
     * defaults; keys with no branch, such as sequence, isServer and player, are ignored. The casts
     * require numeric columns to arrive as Integer objects, otherwise a ClassCastException is
     * thrown.
     */
    public FavoriteEntity toSong(Map data){
        Iterator it = data.keySet().iterator();
        FavoriteEntity favorite = new FavoriteEntity();
        while (it.hasNext()){
            String name = it.next().toString();
            Object value = data.get(name);
            if(value== null){
                continue;
            }
            if(name.equalsIgnoreCase("favoriteId")){
                favorite.setFavoriteId((int)value);
            }else if(name.equalsIgnoreCase("id")){
                favorite.setId((Integer)value);
            }else  if(name.equalsIgnoreCase("musicName")){
                favorite.setMusicName((String)value);
            }else if(name.equalsIgnoreCase("duration")){
                favorite.setDuration((Integer)value);
            }else if(name.equalsIgnoreCase("fileLocation")){
                favorite.setFileLocation((String)value);
            }else if(name.equalsIgnoreCase("fileName")){
                favorite.setFileName((String)value);
            }else if(name.equalsIgnoreCase("fileSize")){
                favorite.setFileSize((Integer)value);
            }else if(name.equalsIgnoreCase("lrc")){
                favorite.setLrc((String)value);
            }else if(name.equalsIgnoreCase("title")){
                favorite.setTitle((String)value);
            }else if(name.equalsIgnoreCase("titleCN")){
                favorite.setTitleCN((String)value);
            }else if(name.equalsIgnoreCase("titleEN")){
                favorite.setTitleEN((String)value);
            }else if(name.equalsIgnoreCase("updateTime")){
                favorite.setUpdateTime((String)value);
            }
        }
        return favorite;
    }

}
