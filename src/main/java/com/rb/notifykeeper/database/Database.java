/*
 * Prepares the app's Realm once at startup: it initialises Realm, installs a default configuration
 * with file name, schema version and migration, then compacts the file.
 */
package com.rb.notifykeeper.database;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class Database {

    public static String DB_NAME = "nf.realm";

    public static void initDatabase(Context context){
        Realm.init(context);

        RealmConfiguration realmConf = new RealmConfiguration.Builder()
                                .name(DB_NAME)
                                .schemaVersion(51)
                                .migration(new RealmMigrations())
                                .compactOnLaunch()
                                .build();
        Realm.setDefaultConfiguration(realmConf);
        Realm.compactRealm(realmConf);
    }

    public static void showError(){
    }
}
