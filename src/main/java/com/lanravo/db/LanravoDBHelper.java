/*
 * Wraps one SQLite file named lanravo.db through a single shared helper, which is built lazily
 * from the application context. Each of the two delete methods opens a writable database and runs
 * one delete keyed by id inside a transaction. It then logs the statement and marks the
 * transaction successful. An exception skips that mark, so endTransaction in the finally block
 * rolls the delete back, and the error is only printed. Tables are found by model class in
 * TABLE_MAP. If a class has no entry, nothing is deleted, yet the empty transaction still commits.
 */
package com.lanravo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.ContraUtils;

import io.vokal.soong.Soong;

import java.io.File;

/**
 * Singleton helper over the "lanravo.db" file. Table names are looked up in TABLE_MAP by model
 * class.
 */
public class LanravoDBHelper extends Soong{
    private Context mContext;
    private static LanravoDBHelper sInstance = null;
    public static final int DB_VERSION = 6;

    private LanravoDBHelper(Context context) {
        super(context, "lanravo.db", DB_VERSION);
        mContext = context;
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static LanravoDBHelper getInstance(Context context) {
        if(sInstance == null)
            sInstance = new LanravoDBHelper(context.getApplicationContext());

        return sInstance;
    }

    /**
     * Runs clearDB only when the database file is already on disk.
     */
    public void clearDBOnExists() {
        if(checkDBExist()) {
            clearDB();
        }
    }

    public boolean checkDBExist() {
        // Checks the same file name that the constructor passes to the superclass.
        File dbFile = mContext.getApplicationContext().getDatabasePath("lanravo.db");
        return dbFile.exists();
    }

    public void deletePlayer(String playerId){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try{
                if (TABLE_MAP.containsKey(Player.class)) {
                    String tableName = TABLE_MAP.get(Player.class);
                    // The id is bound as a selection argument rather than written into the where
                    // clause.
                    db.delete(tableName, "id=?", new String[]{playerId});
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("delete from %s where id=%s", tableName, playerId));
                }
            db.setTransactionSuccessful();
        }
        catch (Exception err){
            err.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }

    public void deleteMatch(String matchId){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try{
                if (TABLE_MAP.containsKey(Match.class)) {
                    String tableName = TABLE_MAP.get(Match.class);
                    // Same pattern as deletePlayer, against the table mapped to Match.
                    db.delete(tableName, "id=?", new String[]{matchId});
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("delete from %s where id=%s;", tableName, matchId));
                }
            db.setTransactionSuccessful();
        }
        catch (Exception err){
            err.printStackTrace();
        }
        finally {
            db.endTransaction();
        }

    }

}
