// Stand-in for the host server's starter: loads the store, registers the module's plug-ins, starts its services and serves it on one Jetty port.
package com.me.devicemanagement.onpremise.start;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.sym.server.admin.FreeEditionHandler;
import com.manageengine.ads.fw.api.ProductsStandInServlet;
import com.manageengine.ads.fw.dbsync.DBSyncModulesContainer;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.rmm.common.servlet.RmmMainLayoutServlet;
import com.me.rmm.common.servlet.RmmOneMainLayoutServlet;
import com.me.rmm.common.servlet.SSOServlet;
import com.me.rmm.dbsync.RmmExecutorImpl;
import com.me.rmm.dbsync.RmmPublisherImpl;
import com.me.rmm.license.core.FreeEditionCount;
import com.me.rmm.license.task.ManagedEndpointsLicenseTask;
import com.me.rmm.notification.NotificationHandlerExtn;
import com.me.rmm.util.ADSService;
import com.me.rmm.util.RMMService;
import com.me.rmm.util.RMMStartService;
import com.me.rmm.util.RmmAdsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.ExceptionMapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.JSONObject;

public class DCStarter {

    private static final Logger LOGGER = Logger.getLogger("DCStarter");
    private static final List<Service> SERVICES = new ArrayList<>();
    private static ScheduledExecutorService scheduler;
    private static Server server;

    /** The JAX-RS controllers the host mounts under /api. */
    private static final String[] CONTROLLERS = {
        "com.me.rmm.server.api.v1.controller.RemoteOfficeController",
        "com.me.rmm.server.api.v1.controller.RmmAdminController",
        "com.me.rmm.server.api.v1.controller.RmmCustomerController",
        "com.me.rmm.server.api.v1.controller.RmmDashboardController",
        "com.me.rmm.server.api.v1.controller.RmmSupportController",
        "com.me.rmm.server.api.v1.controller.RoleManagementController",
        "com.me.rmm.license.api.v1.controller.EndpointsController",
        "com.me.rmm.license.api.v1.controller.RMMLicenseController"};

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(System.getProperty("rmm.port", "8383")));
        Runtime.getRuntime().addShutdownHook(new Thread(DCStarter::stop));
        server.join();
    }

    /** Starts the host on localhost:port; the products' stand-in answers on the same port. */
    public static synchronized Server start(int port) throws Exception {
        System.setProperty("rmm.port", String.valueOf(port));
        loadStore();
        FreeEditionHandler.registerFreeEditionCount(new FreeEditionCount());
        DBSyncModulesContainer.registerModule("RMM", new RmmPublisherImpl(), new RmmExecutorImpl());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setResourceBase(new File(System.getProperty("server.home"), "webapps/RMM").getAbsolutePath());
        ResourceConfig api = new ResourceConfig().register(JacksonFeature.class)
                .register(RolesAllowedDynamicFeature.class).register(SignInFilter.class).register(ApiExceptionMapper.class).register(SymApiExceptionMapper.class);
        for (String controller : CONTROLLERS) {
            api.register(Class.forName(controller));
        }
        context.addServlet(new ServletHolder(new ServletContainer(api)), "/api/*");
        context.addServlet(RmmMainLayoutServlet.class, "/rmm/*");
        context.addServlet(RmmOneMainLayoutServlet.class, "/rmmone/*");
        context.addServlet(ProductsStandInServlet.class, "/products/*");
        context.addServlet(new ServletHolder(new HostCallsServlet()), "/servlet/*");
        context.addServlet(DefaultServlet.class, "/");
        server.setHandler(context);
        server.start();

        for (Service service : new Service[] {new ADSService(), new RMMService(), new RMMStartService()}) {
            service.create(null);
            service.start();
            SERVICES.add(service);
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "scheduler");
            thread.setDaemon(true);
            return thread;
        });
        long minutes = Long.parseLong(System.getProperty("rmm.task.minutes", "60"));
        scheduler.scheduleAtFixedRate(() -> new ManagedEndpointsLicenseTask().executeTask(new Properties()), minutes, minutes, TimeUnit.MINUTES);
        scheduler.scheduleAtFixedRate(() -> GlobalTaskHandler.getInstance().runGlobalTasks(), minutes, minutes, TimeUnit.MINUTES);
        LOGGER.log(Level.INFO, "Serving on http://localhost:{0}/", String.valueOf(port));
        return server;
    }

    /** Stops the services and the web server. */
    public static synchronized void stop() {
        for (Service service : SERVICES) {
            try {
                service.stop();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error in stopping " + service, e);
            }
        }
        SERVICES.clear();
        try {
            if (scheduler != null) {
                scheduler.shutdownNow();
            }
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in stopping the web server", e);
        }
    }

    /** Loads the schemas, the seed rows and, when set, the extra rows of the setting rmm.seed. */
    public static void loadStore() throws IOException {
        File conf = new File(System.getProperty("server.home"), "conf");
        PersistenceStore store = PersistenceStore.getInstance();
        store.loadSchema(new File(conf, "RMM/data-dictionary.json"));
        for (File file : sorted(new File(conf, "host"), "-schema.json")) {
            store.loadSchema(file);
        }
        store.clear();
        for (File file : sorted(new File(conf, "host"), "-seed.json")) {
            store.loadRows(file);
        }
        if (System.getProperty("rmm.seed") != null) {
            store.loadRows(new File(System.getProperty("rmm.seed")));
        }
    }

    private static File[] sorted(File dir, String suffix) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        Arrays.sort(files);
        return files;
    }

    public static StartupStatusNotifier getStartupStatusNotifier() {
        return new StartupStatusNotifier();
    }

    /** The splash page the host shows while starting; here none is ever shown. */
    public static class StartupStatusNotifier {
        public boolean isStatusNotifierRunning() {
            return false;
        }

        public void removeStatusNotifier(String pageUrl) {
            LOGGER.log(Level.INFO, "No status page to remove for {0}", pageUrl);
        }
    }

    /**
     * Sign-in stand-in: the request's user (Basic authorization, "admin" when absent) becomes the
     * DCUser principal, and the X-Customer header goes into the request properties. A method marked
     * as requiring a customer ID answers 400 when the request has no X-Customer header.
     */
    @Priority(Priorities.AUTHENTICATION)
    public static class SignInFilter implements ContainerRequestFilter {
        @Context
        private ResourceInfo resourceInfo;

        @Override
        public void filter(ContainerRequestContext request) {
            String login = "admin";
            String authorization = request.getHeaderString("Authorization");
            if (authorization != null && authorization.startsWith("Basic ")) {
                login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0];
            }
            DCUser user = DCUser.forLogin(login);
            if (user == null) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                return;
            }
            CustomerSegmented segmented = resourceInfo.getResourceMethod().getAnnotation(CustomerSegmented.class);
            if (segmented != null && segmented.requireCustomerID() && request.getHeaderString("X-Customer") == null) {
                request.abortWith(DCAPIResponse.missingHeaderErrorResponse("X-Customer"));
                return;
            }
            request.setProperty("X-Customer", request.getHeaderString("X-Customer"));
            AuthUtil.setUserCredential(new Credential(user.getName(), "-", "RMM"));
            request.setSecurityContext(new SecurityContext() {
                public Principal getUserPrincipal() {
                    return user;
                }

                public boolean isUserInRole(String role) {
                    return user.isUserInRole(role);
                }

                public boolean isSecure() {
                    return false;
                }

                public String getAuthenticationScheme() {
                    return SecurityContext.BASIC_AUTH;
                }
            });
        }
    }

    /** Answers a host API exception with its status and error as JSON. */
    public static class ApiExceptionMapper implements ExceptionMapper<DCAPIException> {
        @Override
        public Response toResponse(DCAPIException e) {
            JSONObject error = new JSONObject().put("errorCode", String.valueOf(e.getErrorCode())).put("errorMsg", e.getMessage());
            return Response.status(e.getStatus() != null ? e.getStatus() : Response.Status.INTERNAL_SERVER_ERROR)
                    .type("application/json").entity(error.toString()).build();
        }
    }

    /** Answers the older host API exception with its error code, as a bad request. */
    public static class SymApiExceptionMapper implements ExceptionMapper<com.adventnet.sym.server.dcapi.util.DCAPIException> {
        @Override
        public Response toResponse(com.adventnet.sym.server.dcapi.util.DCAPIException e) {
            JSONObject error = new JSONObject().put("errorCode", String.valueOf(e.getErrorCode())).put("errorMsg", e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).type("application/json").entity(error.toString()).build();
        }
    }

    /** The servlet-facing calls of the module, each at a plain path under /servlet. */
    static class HostCallsServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String call = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            response.setContentType("application/json");
            switch (call) {
                case "logoutAll":
                    write(response, new JSONObject().put("url", String.valueOf(SSOServlet.getInstance().logoutAll(request, response))));
                    break;
                case "logout":
                    write(response, new JSONObject().put("result", String.valueOf(SSOServlet.getInstance().logout(request, response))));
                    break;
                case "notification":
                    write(response, NotificationHandlerExtn.executeMethod(request, response));
                    break;
                case "updateManagedEndpointsCount":
                    RmmAdsUtil.getInstance().updateManagedEndpointsCount(request, response);
                    break;
                case "setManagedEndpointsCount":
                    RmmAdsUtil.getInstance().setManagedEndpointsCount(request, response);
                    break;
                case "dbSyncEvent":
                    // The events a product posts, in the shape the outgoing sync sends: {SEQUENCE_ID, PARENT_APP, EVENTS}.
                    DBSynchronizer.applyEvent(new JSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
                    write(response, new JSONObject().put("status", "success"));
                    break;
                default:
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }

        private static void write(HttpServletResponse response, Object body) throws IOException {
            response.getWriter().println(body);
        }
    }
}
