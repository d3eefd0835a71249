package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.engine.retrieval.datasource.tabular.CachedDatasource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Maintains reference of all cached datasource periods and reloads them on time.
 * The reloader operates a single thread that is initialised and started when the reloader is
 * created. Before forms engine shuts down the shutdown method should be called.
 */
public final class CachedDatasourceReloader implements Runnable {

    public static final long RELOAD_TIMEOUT = 1000 * 60;
    
    private static final Category log = Category.getInstance(CachedDatasourceReloader.class);
    
    private final Thread thread;
    private final RefreshQueue queue;
    private boolean stopped;
    
    /**
     * Creates new instance of the reloader. Starts the reloader thread.
     */
    public CachedDatasourceReloader() {
        queue = new RefreshQueue(null);
        stopped = false;
        log.info("Starting Cached Datasource Reloader.");
        thread = new Thread(this, "DatasourceReloader");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Adds the given datasource to the reloader.
     * @param refreshPeriod refresh period of the datasource to add
     * @param datasource cached datasource to add
     * @throws ConfigurationException if the configuration is incorrect
     */
    public void add(final String refreshPeriod, final CachedDatasource datasource)
    throws ConfigurationException {
        log.info("Adding cached datasource '" + datasource.getId() + "' to reloader with a refresh period of '" +
                refreshPeriod + "'.");
        reschedule(new ScheduledDatasource(new RefreshPeriod(refreshPeriod), datasource));
    }

    /**
     * Shuts down and stops all background re-loading of cached datasources.
     */
    public void shutdown() {
        stopped = true;
        thread.interrupt();
    }

    /**
     * Reloads all managed datasources now (and reschedules them for later execution).
     */
    public void reloadAllDatasources() throws InterruptedException {
        log.info("Reloading all datasources.");
        synchronized (queue) {
            final List scheduled = new ArrayList();
            while(!queue.isEmpty()) {
                final ScheduledDatasource next = queue.removeFirst();
                final CachedDatasource datasource = next.getDatasource();
                try {
                    datasource.reload();
                } catch (DatasourceException e) {
                    log.warn("Error reloading cached datasource '" + datasource.getId() + "' will try to reload again later.", e);
                }
                scheduled.add(next);
            }
            for (final Iterator s = scheduled.iterator(); s.hasNext();) {
                reschedule((ScheduledDatasource) s.next());
            }
        }
    }

    /**
     * Reloads the datasource with the given id now (and reschedules for later loading).
     */
    public void reloadDatasource(String datasourceId) throws InterruptedException {
        log.info("Asked to reload datasource '" + datasourceId + "'.");
        synchronized (queue) {
            final ScheduledDatasource datasource = queue.find(datasourceId);
            if (datasource != null) {
                try {
                    datasource.getDatasource().reload();
                } catch (DatasourceException e) {
                    log.warn("Error reloading cached datasource '" + datasourceId + "' will try to reload again later.", e);
                }
                reschedule(datasource);
            }
        }
    }
    
    private ScheduledDatasource takeNextDatasource() throws InterruptedException {
        synchronized (queue) {
            long wait = queue.isEmpty() ? 0 : queue.first().getNextRunTime() - System.currentTimeMillis();
            // wait until there is something on the queue waiting to be loaded
            while (queue.isEmpty() || wait > 0) {
                queue.wait(wait);
                wait = queue.isEmpty() ? 0 : queue.first().getNextRunTime() - System.currentTimeMillis();
            }
            return queue.removeFirst();
        }
    }
    
    private void reschedule(final ScheduledDatasource next) {
        next.calculateNextRunTime();
        // re-add to the queue in the correct position
        synchronized (queue) {
            queue.add(next);
            queue.notifyAll();
        }
    }

    public void run() {
        try {
            synchronized (queue) {
                // background loader loop
                while (!stopped) {
                    final ScheduledDatasource next = takeNextDatasource();
                    final CachedDatasource datasource = next.getDatasource();
                    try {
                        // reload the datasource
                        datasource.reload();
                    } catch (DatasourceException e) {
                        log.warn("Error reloading cached datasource '" + datasource.getId() + "' will try to reload again later.", e);
                    }
                    // re-add to the queue in the correct position
                    reschedule(next);
                }
            }
        } catch (InterruptedException e) {
            return;
        }
    }
    
}
