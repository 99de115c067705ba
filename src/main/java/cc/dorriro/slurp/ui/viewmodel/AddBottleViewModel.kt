/*
 * Backs a screen for creating and editing bottles. On construction it asks the category, profile
 * and bottle repositories to refresh, and it re-exposes their category and bottle flows.
 * createBottle and updateBottle each set the UI state to Loading, then in a coroutine build
 * text/plain multipart parts from the form values plus an image/jpeg part. They send these through
 * the API service of the current auth manager and finish in Success or Error. The only state this
 * class holds is uiState; both methods write to it, so whichever request finishes last decides its
 * final value.
 */
package cc.dorriro.slurp.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import cc.dorriro.slurp.data.model.Bottle
import cc.dorriro.slurp.data.model.Category
import cc.dorriro.slurp.data.model.NoteEnum
import cc.dorriro.slurp.data.repository.BottleRepository
import cc.dorriro.slurp.data.repository.CategoryRepository
import cc.dorriro.slurp.data.repository.ProfileRepository
import cc.dorriro.slurp.data.auth.AuthStateManager

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class AddBottleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The repositories come from getInstance, and the categories and bottles properties below hand
     * out the repositories' own flows rather than keeping separate state here.
     */
    private val categoryRepository = CategoryRepository.getInstance()
    private val profileRepository = ProfileRepository.getInstance()
    private val bottleRepository = BottleRepository.getInstance()
    
    /**
     * Idle holds only until the first request; each request then moves through Loading to Success
     * or Error, and nothing in this class sets Idle again.
     */
    sealed class AddBottleUiState {
        object Idle : AddBottleUiState()
        object Loading : AddBottleUiState()
        object Success : AddBottleUiState()
        data class Error(val message: String) : AddBottleUiState()
    }
    
    /**
     * Private mutable backing for uiState, so only this class's methods can change the state that
     * observers see.
     */
    private val _uiState = MutableStateFlow<AddBottleUiState>(AddBottleUiState.Idle)
    val uiState: StateFlow<AddBottleUiState> = _uiState.asStateFlow()
    
    val categories: StateFlow<List<Category>> = categoryRepository.categories
    val bottles: StateFlow<List<Bottle>> = bottleRepository.bottles
    
    /**
     * Runs at construction, so the repository flows start refreshing before the screen first reads
     * categories or bottles.
     */
    init {
        loadData()
    }
    
    /**
     * The three fetches run one after another in a single coroutine, in this order; each call
     * starts a new coroutine, so repeated calls can overlap.
     */
    fun loadData() {
        viewModelScope.launch {
            categoryRepository.fetchCategories()
            profileRepository.fetchProfiles()
            bottleRepository.fetchBottles()
        }
    }
    
    fun createBottle(
        name: String,
        description: String?,
        imageFile: File,
        note: NoteEnum,
        category: Int
    ) {
        // Set before launching, so observers see Loading at once, even when the auth check later
        // fails.
        _uiState.value = AddBottleUiState.Loading
        
        viewModelScope.launch {
            try {
                val authManager = AuthStateManager.getAuthManager()
                // When there is no auth manager, no request is built and the state ends as Error.
                if (authManager != null) {
                    // Create request bodies
                    val namePart = name.toRequestBody("text/plain".toMediaTypeOrNull())
                    // A null description leaves descriptionPart null, and it is passed on as the
                    // comment field.
                    val descriptionPart = description?.let { 
                        it.toRequestBody("text/plain".toMediaTypeOrNull()) 
                    }
                    // The note travels as its value string, not as the enum constant's name.
                    val notePart = note.value.toRequestBody("text/plain".toMediaTypeOrNull())
                    // The category id is sent as decimal text; for example, 7 becomes "7".
                    val categoryPart = category.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                    
                    // Create file request body
                    val imageRequestBody = imageFile.asRequestBody(
                        "image/jpeg".toMediaTypeOrNull()
                    )
                    // The form field name is "image"; the file's own name is sent as the upload
                    // filename.
                    val imagePart = MultipartBody.Part.createFormData(
                        "image", 
                        imageFile.name, 
                        imageRequestBody
                    )
                    
                    // The description is sent under the comment parameter; the other parts keep
                    // matching names.
                    val response = authManager.apiService.createBottle(
                        name = namePart,
                        image = imagePart,
                        note = notePart,
                        comment = descriptionPart,
                        category = categoryPart
                    )
                    
                    if (response.isSuccessful) {
                        _uiState.value = AddBottleUiState.Success
                    } else {
                        // The server's error body text becomes the message when present; otherwise
                        // a fixed message is used.
                        val errorMessage = response.errorBody()?.string() ?: "Failed to create bottle"
                        _uiState.value = AddBottleUiState.Error(errorMessage)
                    }
                } else {
                    _uiState.value = AddBottleUiState.Error("Authentication service not available")
                }
            } catch (e: Exception) {
                // Any exception thrown in the try block, including from building the parts or from
                // the call, ends in Error; a null exception message falls back to fixed text.
                _uiState.value = AddBottleUiState.Error(e.message ?: "An unknown error occurred")
            }
        }
    }
    
    /**
     * Builds the same parts as createBottle, but the image is optional and the call targets an
     * existing id.
     */
    fun updateBottle(
        bottleId: String,
        name: String,
        description: String?,
        imageFile: File?,
        note: NoteEnum,
        category: Int
    ) {
        _uiState.value = AddBottleUiState.Loading
        
        viewModelScope.launch {
            try {
                val authManager = AuthStateManager.getAuthManager()
                if (authManager != null) {
                    // Create request bodies
                    val namePart = name.toRequestBody("text/plain".toMediaTypeOrNull())
                    val descriptionPart = description?.let { 
                        it.toRequestBody("text/plain".toMediaTypeOrNull()) 
                    }
                    val notePart = note.value.toRequestBody("text/plain".toMediaTypeOrNull())
                    val categoryPart = category.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                    
                    // Create file request body if image is provided
                    val imagePart = imageFile?.let {
                        // Runs only for a non-null file; otherwise imagePart stays null and is
                        // passed as null.
                        val imageRequestBody = it.asRequestBody(
                            "image/jpeg".toMediaTypeOrNull()
                        )
                        MultipartBody.Part.createFormData(
                            "image", 
                            it.name, 
                            imageRequestBody
                        )
                    }
                    
                    // bottleId must be numeric: a value such as "abc" makes toInt throw
                    // NumberFormatException inside the try block. The state then ends in Error
                    // with that exception's message, and no request is sent.
                    val response = authManager.apiService.updateBottle(
                        id = bottleId.toInt(),
                        name = namePart,
                        image = imagePart,
                        note = notePart,
                        comment = descriptionPart,
                        category = categoryPart
                    )
                    
                    if (response.isSuccessful) {
                        _uiState.value = AddBottleUiState.Success
                    } else {
                        val errorMessage = response.errorBody()?.string() ?: "Failed to update bottle"
                        _uiState.value = AddBottleUiState.Error(errorMessage)
                    }
                } else {
                    _uiState.value = AddBottleUiState.Error("Authentication service not available")
                }
            } catch (e: Exception) {
                _uiState.value = AddBottleUiState.Error(e.message ?: "An unknown error occurred")
            }
        }
    }
}
