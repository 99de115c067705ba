/*
 * Keeps one shared bottle list, published as a StateFlow, and rebuilds it by walking the API's
 * pages through the auth manager's service. getInstance hands out a single lazily built instance,
 * and the mutex makes overlapping fetchBottles calls run one after another. The list changes only
 * when every page read succeeds.
 */
package cc.dorriro.slurp.data.repository

import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.model.Bottle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BottleRepository {
    private val _bottles = MutableStateFlow<List<Bottle>>(emptyList())
    val bottles: StateFlow<List<Bottle>> = _bottles.asStateFlow()
    
    private val mutex = Mutex()
    
    companion object {
        @Volatile
        private var instance: BottleRepository? = null
        
        fun getInstance(): BottleRepository {
            // Double-checked locking: the volatile read skips the lock once an instance is set,
            // and the second check inside the lock stops two threads from both constructing one.
            return instance ?: synchronized(this) {
                instance ?: BottleRepository().also { instance = it }
            }
        }
    }
    
    suspend fun fetchBottles(): Result<List<Bottle>> = mutex.withLock {
        val authManager = AuthStateManager.getAuthManager()
            ?: return Result.failure(Exception("Authentication service not available"))
        
        val allBottles = mutableListOf<Bottle>()
        var currentPage = 1
        var hasNextPage = true
        
        try {
            // Follows pagination for at most 100 pages
            while (hasNextPage && currentPage <= 100) {
                val response = authManager.apiService.getBottles(currentPage)
                
                if (response.isSuccessful) {
                    val paginatedResponse = response.body()
                    val bottles = paginatedResponse?.results ?: emptyList()
                    allBottles.addAll(bottles)
                    // A null body, or a null or blank next link, ends the loop.
                    hasNextPage = paginatedResponse?.next?.isNotBlank() == true
                    currentPage++
                } else {
                    // Any failed page discards the pages already gathered, and the published list
                    // keeps its old value.
                    return Result.failure(Exception("Failed to fetch bottles: ${response.code()}"))
                }
            }
            
            _bottles.value = allBottles
            return Result.success(allBottles)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }
}
