/*
 * Keeps one app-wide category list as a StateFlow, filled by fetchCategories, which walks the
 * paginated categories endpoint page by page. The mutex lets only one fetch run at a time, so two
 * callers never interleave page loops or overwrite the flow out of order. The flow is updated only
 * after the loop ends without an HTTP error. A failed page, a missing auth manager or a thrown
 * exception returns a failure and leaves the previous list in place.
 */
package cc.dorriro.slurp.data.repository

import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.model.Category
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CategoryRepository {
    
    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories.asStateFlow()
    
    private val mutex = Mutex()
    
    companion object {
        @Volatile
        private var INSTANCE: CategoryRepository? = null
        
        fun getInstance(): CategoryRepository {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CategoryRepository().also { INSTANCE = it }
            }
        }
    }
    
    suspend fun fetchCategories(): Result<List<Category>> = mutex.withLock {
        try {
            val authManager = AuthStateManager.getAuthManager()
                ?: return Result.failure(Exception("Authentication service not available"))
            
            val allCategories = mutableListOf<Category>()
            var currentPage = 1
            var hasMorePages = true
            var maxPages = 100
            var pageCount = 0
            
            // pageCount against maxPages caps the loop at 100 requests, even if the server keeps
            // reporting a next page.
            while (hasMorePages && pageCount < maxPages) {
                val response = authManager.apiService.getCategories(page = currentPage)
                
                if (response.isSuccessful) {
                    val paginatedResponse = response.body()
                    val pageCategories = paginatedResponse?.results ?: emptyList()
                    allCategories.addAll(pageCategories)
                    
                    // The loop stops when next is null or blank, or when the body is null. A null
                    // body adds no categories and ends the loop.
                    hasMorePages = !paginatedResponse?.next.isNullOrBlank()
                    currentPage++
                    pageCount++
                } else {
                    // Returning here never touches _categories, so pages already gathered are
                    // dropped.
                    return Result.failure(Exception("Failed to fetch categories: ${response.code()}"))
                }
            }
            
            _categories.value = allCategories
            Result.success(allCategories)
            
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
