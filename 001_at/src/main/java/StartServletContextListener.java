/*
 * Servlet context listener whose start-up and shutdown callbacks are both empty, so registering it
 * changes nothing.
 */
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class StartServletContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent e) {
    }

    @Override
    public void contextDestroyed(ServletContextEvent e) {
    }
}
