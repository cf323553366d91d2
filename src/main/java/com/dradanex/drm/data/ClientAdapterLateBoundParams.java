/*
 * Supplies the AppConfig and Library singletons lazily: each retrieve call fetches the global
 * instance once, unless a setter already injected one.
 */
package com.dradanex.drm.data;

public class ClientAdapterLateBoundParams
{
    private AppConfig appConfigInstance;
    private Library libraryInstance;

    public final AppConfig retrieveAppConfigInstance()
    {
        synchronized (ClientAdapterLateBoundParams.class)
        {
            if (appConfigInstance == null)
            {
                appConfigInstance = AppConfig.getInstance();
            }
        }

        return appConfigInstance;
    }

    public final void setAppConfigInstance(AppConfig appConfigInstance)
    {
        this.appConfigInstance = appConfigInstance;
    }

    public final Library retrieveLibraryInstance()
    {
        // This locks the same monitor as Library.getInstance, which is re-entrant for the calling
        // thread.
        synchronized (Library.class)
        {
            if (libraryInstance == null)
            {
                libraryInstance = Library.getInstance();
            }
        }

        return libraryInstance;
    }

    public final void setLibraryInstance(Library libraryInstance)
    {
        this.libraryInstance = libraryInstance;
    }
}
