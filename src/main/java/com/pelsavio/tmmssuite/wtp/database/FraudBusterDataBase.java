package com.pelsavio.tmmssuite.wtp.database;

import androidx.room.RoomDatabase;

/**
 * Room database holding the smsFma_v2 table. Room.databaseBuilder finds FraudBusterDataBase_Impl,
 * which creates and validates the table.
 */
public abstract class FraudBusterDataBase extends RoomDatabase {
}
