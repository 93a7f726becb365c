/*
 * Servlet context listener that prints a ready message to standard output when the web application
 * starts and then sets the thread logger; shutdown does nothing.
 */
package at.letto.config;

import at.letto.LeTToLogger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class InitContextListener implements ServletContextListener {


    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        System.out.println("Letto-Server READY");
        LeTToLogger.setThreadLogger();
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
    }
}
