// Stand-in for Google Play services tasks (stubs/, not the real library): a Task holds the result
// of finished work, and Tasks.await hands it back.
package com.google.android.gms.tasks

class Task<T> private constructor(val result: T) {
    companion object {
        fun <T> complete(result: T): Task<T> = Task(result)
    }
}

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>): T = task.result
}
