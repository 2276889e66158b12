/*
 * Callback through which a finished or cancelled task returns one result object.
 */
package net.ralrevo.gemecoinstall.asyncTasks;

public interface AsyncTaskCallback
{
    public void finishAsyncTask(Object object);
}
