package cc.dorriro.slurp.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Holds the token pair that AuthManager saves.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
