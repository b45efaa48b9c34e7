package studio.bellelio

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase

/** One cached value: the catalog, or a chat draft and its op id. */
@Entity
data class CacheEntry(@PrimaryKey val key: String, val value: String)

@Dao
interface CacheEntries {
    @Query("SELECT value FROM CacheEntry WHERE `key` = :key")
    suspend fun read(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun write(vararg entries: CacheEntry)

    @Query("DELETE FROM CacheEntry")
    suspend fun clear()
}

/** The app's local cache, kept in the database file "studio-cache". */
@Database(entities = [CacheEntry::class], version = 1, exportSchema = false)
abstract class LocalCache : RoomDatabase() {
    abstract fun entries(): CacheEntries
}
