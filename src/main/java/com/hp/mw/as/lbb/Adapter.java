package com.hp.mw.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * A protocol adapter of the load-balancing front: it reads what the front needs from a client
 * request (its URI, the QOS and the session affinity it carries), forwards the request to a
 * target over a {@link Connection} and relays the reply, and answers failures.
 */
public interface Adapter
{
   /**
    * @param properties the adapter's properties (e.g. the failure pages), names to Strings
    * @param server the agent the adapter's MBean is registered in
    * @param instanceName the name of the front
    * @param serverName the name of the server
    * @param readBufferSize the size of the buffer the reply is relayed through
    * @return true if the adapter is ready
    * @throws LBBException if the adapter's MBean cannot be registered
    */
   public boolean initialize(Map properties, MBeanServer server, String instanceName,
      String serverName, int readBufferSize) throws LBBException;

   /**
    * Sends a client request to a target and relays its reply.
    *
    * @param con the open connection to the target
    * @param req the client request
    * @param res the client response
    * @param sessionStateEnabled whether the session state header goes to the target
    * @param app the application the request is for
    * @param originalQOS the QOS of the request
    * @return true if the client connection is to be closed
    * @throws IOException if the request cannot be read
    */
   public boolean processRequest(Connection con, RequestContext req, ResponseContext res,
      boolean sessionStateEnabled, Application app, int originalQOS) throws IOException;

   /**
    * Answers a request that cannot be forwarded.
    *
    * @param errCode the failure code, also the status code of the answer
    * @param errMessage what failed
    * @param req the client request
    * @param res the client response
    */
   public void processFailure(int errCode, Object errMessage, RequestContext req,
      ResponseContext res);

   /**
    * @param req a client request
    * @return its URI, or null
    */
   public String getURIPath(RequestContext req);

   /**
    * @param req a client request
    * @param attribName the name of an attribute
    * @return the attribute's value, or null
    */
   public Object getAttribute(RequestContext req, String attribName);

   /**
    * @param req a client request
    * @return the QOS it carries, 0 if none
    */
   public int getQOS(RequestContext req);

   /**
    * @param req a client request
    * @return its correlation id, or null
    */
   public String getCorrelationId(RequestContext req);

   /**
    * @param req a client request
    * @return the target URL its session is bound to, or null
    */
   public String getSessionAffinityURL(RequestContext req);

   /**
    * Releases what the adapter holds, its MBean among them.
    */
   public void destroy();

   /**
    * @return the size of the buffer the reply is relayed through
    */
   public int getReadBufferSize();

   /**
    * @param size the size of the buffer the reply is relayed through
    */
   public void setReadBufferSize(int size);
}
