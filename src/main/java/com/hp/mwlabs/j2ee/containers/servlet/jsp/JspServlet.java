/*
 * Serves JSP requests by mapping each request path to a per-path descriptor, translating and
 * compiling the page into class bytes when the configured recompile policy calls for it, loading
 * the class through a shared JspClassLoader, and calling the page's service method inside request
 * and response wrappers. Configuration comes from init parameters, context attributes and a
 * resource bundle, and is read in init and again on every tick of a daemon timer. In asynchronous
 * mode with the whenChanged policy, the timer task checks each known page's source URLs and marks
 * changed pages, which the next request then recompiles. Descriptors count requests in flight, so
 * a replaced page instance is destroyed only after its last request ends; destroy cancels the
 * timer and destroys the current pages.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.TagLibraryInfoImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspPage;

public class JspServlet implements Servlet {
   /**
    * Base name of the resource bundle that holds the log message texts and the seeded
    * configuration entries read by getConfigurationValue.
    */
   public final static String CLASS = JspServlet.class.getName();
   /**
    * In seconds; init multiplies the rate by 1000 for the timer, so 60 gives a first check after
    * 60000 ms and one every 60000 ms after that.
    */
   private final static int    DEFAULT_CONFIGURATION_REFRESH_RATE = 60;

   /**
    * Keys into the resource bundle named by the log call's base argument; logImpl formats the text
    * found under the key with MessageFormat.
    */
   private final static String MESSAGE_INIT                               = "init";
   private final static String MESSAGE_INITED                             = "inited";
   private final static String MESSAGE_INVALID_VALUE                      = "invalidValue";
   private final static String MESSAGE_CHECKING_JSP                       = "checkingJSP";
   private final static String MESSAGE_TRANSLATING_JSP                    = "translatingJSP";
   private final static String MESSAGE_LOADING_JSP                        = "loadingJSP";
   private final static String MESSAGE_MONITER_ACTIVATED                  = "moniterActivated";
   private final static String MESSAGE_REFRESHING_CONFIG                  = "refreshingConfig";
   private final static String MESSAGE_CHECKING_ALL_JSPS                  = "checkingAllJSPs";
   private final static String MESSAGE_JSP_NEEDS_RECOMPILE                = "JSPNeedsRecompile";
   private final static String MESSAGE_MONITER_FINISHED                   = "moniterFinished";
   private final static String MESSAGE_NO_LOG_LEVEL                       = "noLogLevel";
   private final static String MESSAGE_SETTING_LOG_LEVEL                  = "settingLogLevel";
   private final static String MESSAGE_INVALID_PRECOMPILE_VALUE           = "invalidPrecompileValue";


   /**
    * Each level equals its index in s_levels, which logImpl and getThreshold(String) rely on, so
    * these values and that array must stay aligned.
    */
   private final static int     LOG_LEVEL_NONE                            = 0;
   private final static int     LOG_LEVEL_FLOW                            = 1;
   private final static int     LOG_LEVEL_DEBUG                           = 2;
   private final static int     LOG_LEVEL_INFO                            = 3;
   private final static int     LOG_LEVEL_WARNING                         = 4;
   private final static int     LOG_LEVEL_ERROR                           = 5;
   private final static int     LOG_LEVEL_CRITICAL                        = 6;

   /**
    * Request attributes the servlet container sets during an include; getPathToJsp prefers them to
    * the outer request's own paths.
    */
   public  final static String  ATTR_SERVLET_PATH                         = "javax.servlet.include.servlet_path";
   public  final static String  ATTR_PATH_INFO                            = "javax.servlet.include.path_info";
   /**
    * Request parameter that asks for translation without serving; _service accepts only "true",
    * "false" or an empty value.
    */
   private final static String  JSP_PRECOMPILE                            = "jsp_precompile";
   
   /**
    * getConfigurationValues assigns the policy field only from these constants, after a
    * case-insensitive match.
    */
   private final static String  RECOMPILE_POLICY_NEVER                                = "never";
   private final static String  RECOMPILE_POLICY_FIRST_REQUEST_IF_NEEDED              = "firstRequestIfNeeded";
   private final static String  RECOMPILE_POLICY_FIRST_REQUEST_ALWAYS                 = "firstRequestAlways";
   private final static String  RECOMPILE_POLICY_WHEN_CHANGED                         = "whenChanged";

   /**
    * The check mode field is likewise set only from these constants, which is what lets _service
    * and the monitor compare it with ==.
    */
   private final static String  RECOMPILE_CHECK_MODE_SYNCHRONOUS                      = "synchronous";
   private final static String  RECOMPILE_CHECK_MODE_ASYNCHRONOUS                     = "asynchronous";


   private static final String[] s_levels                                 = {"None", "Flow","Debug","Info","Warning","Error", "Critical"};

   public static final String   INIT_PARAM_NAME_WORK_DIR                  = "com.hp.servlet.jsp.workdir";
	
   private javax.servlet.ServletConfig   m_config                       = null;
   private javax.servlet.ServletContext  m_application                  = null;
   private JspContainerRuntimeEnvironment  m_runtimeEnvironment;
   /**
    * Messages below this level are dropped; LOG_LEVEL_NONE turns logging off entirely.
    */
   private int                       m_threshold                        = LOG_LEVEL_INFO;
   private java.lang.ClassLoader     m_classLoader                      = null;
   private String                    m_classPath                        = null;
	private String								m_extDirs;
   private String                    m_recompilePolicy                  = null;
   private String                    m_recompileCheckMode               = null;
   private String                    m_javaCompiler                     = null;
   private boolean                            m_useSourcepath;
   private java.io.File                       m_directory                        = null;
   private boolean                           m_keepXml                          = false;
   private boolean                           m_keepJava                         = false;
   private boolean                           m_keepClass                        = false;
   /**
    * Refresh period in seconds for the monitor timer, fixed when init schedules the timer.
    */
   private int                    m_refreshRate;
   /**
    * Maps each resolved JSP path to its single JspPageDescriptor; created in init, so it must
    * exist before the monitor first runs.
    */
   private java.util.Map                      m_descriptors                      = null;
   /**
    * Shared by all pages; loadClass swaps in a fresh loader whenever a loaded page is replaced.
    */
   private JspClassLoader                    m_jspClassLoader                   = null;
   private Timer                              m_timer                            = null;
   /**
    * Tag library info cached for all pages of this servlet, keyed by prefix and uri.
    */
   private java.util.Map                       m_tagLibInfo                       = java.util.Collections.synchronizedMap(new java.util.HashMap());
   
   /**
    * Must run before any request; the order matters because the class loader and the work
    * directory come from getConfigurationValues, and the monitor reads m_descriptors.
    */
   public void init (ServletConfig config) throws javax.servlet.ServletException {
      m_config = config;
      m_application = m_config.getServletContext();
      log (LOG_LEVEL_DEBUG,CLASS,MESSAGE_INIT);
      getConfigurationValues();
      m_descriptors = java.util.Collections.synchronizedMap(new java.util.HashMap());
      m_jspClassLoader = new JspClassLoader (m_classLoader);
      m_jspClassLoader.setWorkDir(m_directory);
      // A daemon timer, so its thread does not keep the JVM alive.
      m_timer = new Timer(true);
      m_timer.schedule(new JspServletMonitor(this),m_refreshRate*1000,m_refreshRate*1000);
      log(LOG_LEVEL_DEBUG,CLASS,MESSAGE_INITED);
   }

   public ServletConfig getServletConfig() {
      return m_config;
   }

   public String getServletInfo() {
      return "Default Jsp Servlet";
   }
   
   /**
    * Only HTTP requests are served; any other request or response type fails the cast.
    */
   public void service(ServletRequest request, ServletResponse response) throws javax.servlet.ServletException, IOException {
      _service((HttpServletRequest)request,(HttpServletResponse)response);
   }

   protected void _service (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      byte[]              data         = null;
      // The path decides which descriptor, and so which generated class, serves the request.
      String              path         = getPathToJsp(request);
      JspPageDescriptor   descriptor    = getDescriptor(path);
      JspPage             page         = null;
      boolean             preCompiled  = false;
      boolean             invalidValue = false;
      String              fullClassName;
      

      // Get the current page instance from the descriptor
      page         = descriptor.getPage();
      fullClassName = descriptor.getName();
      
      // If page belongs to synchronous check mode and policy is whenChanged, then check URLs
      // for a change.  If so, then flag that the JSP needs to be recompiled.
      if((page != null && m_recompileCheckMode == RECOMPILE_CHECK_MODE_SYNCHRONOUS && m_recompilePolicy.equals(RECOMPILE_POLICY_WHEN_CHANGED)) ) {
         log(LOG_LEVEL_INFO,CLASS,MESSAGE_CHECKING_JSP,fullClassName);
         descriptor.checkURLs();
      }
     // If jsp_precompile=true in the service request, then translate and compile the JSP
     // without servicing the request.
      String precompile = request.getParameter(JSP_PRECOMPILE);
      // Under the never policy the precompile parameter is ignored entirely, and the request is
      // served from the existing class.
      if(!m_recompilePolicy.equals(RECOMPILE_POLICY_NEVER) ) {

         // For example "yes" gets a 500 and the request is not served; an IOException from
         // sendError is swallowed.
         if ((precompile != null) && (!precompile.equals("true")) && (!precompile.equals("false")) && (!precompile.equals(""))) {
            invalidValue = true;
            try {
            	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Invalid value \""+precompile+"\" specified for \""+JSP_PRECOMPILE+"\" in the request.  Must be either \"true\" or \"false\".");
            } catch (IOException ex) {}
         }
         else if ((precompile != null) && (precompile.equals("true"))) {
            // Precompile only produces the class bytes; no class is loaded, no page instance is
            // set and the request itself is not serviced.
            preCompiled = true;
            try{
            data = null;
            // Holding the descriptor lock keeps this translation from running at the same time as
            // a policy branch compiling the same page.
            synchronized(descriptor) {
               log(LOG_LEVEL_INFO, CLASS, "preCompilingJSP", descriptor.getName());
               data = translate(descriptor, request,response);
            }
            }catch(FileNotFoundException ex){
            	// FileNotFoundException from translate passes through unwrapped so that it can
            	// become a 404 here.
            	response.sendError(HttpServletResponse.SC_NOT_FOUND,"Not Found: "+path);
            	return;
            }
         }
      }

      // At most one policy branch runs, and none after a precompile or an invalid parameter value.
      if(m_recompilePolicy.equals(RECOMPILE_POLICY_NEVER) && !preCompiled && !invalidValue) {
         // If there is not a page instance yet, then create one
         if(descriptor.getPage() == null) {
            // Double-checked under the descriptor lock, so concurrent first requests create only
            // one page instance.
            synchronized(descriptor) {
               // Check again to be sure page wasn't created yet
               if(descriptor.getPage() == null) {
                        try {
                           log(LOG_LEVEL_INFO,CLASS,MESSAGE_LOADING_JSP,descriptor.getName());
                           page = initJsp(descriptor,Class.forName(descriptor.getName(),true,m_jspClassLoader));
                           descriptor.setPage(page);
                        } catch(java.lang.ClassNotFoundException exception) {
                           throw new ServletException(exception);
                        }
               } else {
                  page = descriptor.getPage();
               }
            }
         }
      } else if (m_recompilePolicy.equals(RECOMPILE_POLICY_FIRST_REQUEST_ALWAYS) && !preCompiled && !invalidValue) {
         // If this is the first request, always compile the servlet
         if(descriptor.isFirstRequest()) {
            synchronized(descriptor) {
               // Check again to see if still the first request
               if(descriptor.isFirstRequest()) {
                  try{
                  data = translate(descriptor,request,response);
                  // The current instance, read under the lock, may be null. loadClass retires
                  // it when it is not.
                  page = initJsp(descriptor,loadClass(descriptor.getPage(),descriptor,data));
                  descriptor.setPage(page);
                  descriptor.setFirstRequest(false);
                  }catch(FileNotFoundException ex){
                	response.sendError(HttpServletResponse.SC_NOT_FOUND,"Not Found: "+path);
                	return;
                  }
               } else {
                  page = descriptor.getPage();
               }
            }
         } else {
            page = descriptor.getPage();
         }
      } else if (m_recompilePolicy.equals(RECOMPILE_POLICY_FIRST_REQUEST_IF_NEEDED) && !preCompiled && !invalidValue) {
         // On the first request, compiles only when no class file exists or when the existing one
         // is older than a source URL; otherwise the existing class is loaded.
         if(descriptor.isFirstRequest()) {
            synchronized(descriptor) {
               // Check again to see if still the first request
               if(descriptor.isFirstRequest() && (descriptor.needsRecompile() || descriptor.needsCompile())) {
                  try{
                  data = translate(descriptor,request,response);
                  page = initJsp(descriptor,loadClass(descriptor.getPage(),descriptor,data));
                  descriptor.setPage(page);
                  descriptor.setFirstRequest(false);
                  }catch(FileNotFoundException ex){
                	response.sendError(HttpServletResponse.SC_NOT_FOUND,"Not Found: "+path);
                	return;
                  }
               } else {
                  // If there is not a page instance yet, then create one
                  if(descriptor.isFirstRequest()) {
                           try {
                              log(LOG_LEVEL_INFO,CLASS,MESSAGE_LOADING_JSP,descriptor.getName());
                              page = initJsp(descriptor,Class.forName(descriptor.getName(),true,m_jspClassLoader));
                              descriptor.setPage(page);
                              descriptor.setFirstRequest(false);
                           } catch(java.lang.ClassNotFoundException exception) {
                              throw new ServletException(exception);
                           }
                  } else {
                     page = descriptor.getPage();
                  }
               }
            }
         } else {
            page = descriptor.getPage();
         }
      } else if (m_recompilePolicy.equals(RECOMPILE_POLICY_WHEN_CHANGED) && !preCompiled && !invalidValue) {
         // The unlocked test lets already loaded, unchanged pages skip the lock; needsRecompile
         // reports the m_changed flag that checkURLs sets, either earlier in this method in
         // synchronous mode or from the monitor in asynchronous mode.
         if(descriptor.isFirstRequest() || descriptor.needsRecompile() || descriptor.needsCompile()) {
            synchronized(descriptor) {
               // Rechecked under the lock so that only one waiting thread recompiles; once
               // translate clears m_changed, the others fall through to the current page.
               if(descriptor.needsRecompile() || descriptor.needsCompile()) {
                  try{
                  data = translate(descriptor,request,response);
                  page = initJsp(descriptor,loadClass(descriptor.getPage(),descriptor,data));
                  descriptor.setPage(page);
                  descriptor.setFirstRequest(false);
                  }catch(FileNotFoundException ex){
                	response.sendError(HttpServletResponse.SC_NOT_FOUND,"Not Found: "+path);
                	return;
                  }
               } else {
                  // Check again to see if still the first request
                  if(descriptor.isFirstRequest()) {
                           try {
                              log(LOG_LEVEL_INFO,CLASS,MESSAGE_LOADING_JSP,descriptor.getName());
                              page = initJsp(descriptor,Class.forName(descriptor.getName(),true,m_jspClassLoader));
                              descriptor.setPage(page);
                              descriptor.setFirstRequest(false);
                           } catch(java.lang.ClassNotFoundException exception) {
                              throw new ServletException(exception);
                           }
                  } else {
                     page = descriptor.getPage();
                  }
               }
            }
         } else {
            page = descriptor.getPage();
         }
      }

      // Serving path: the page runs with JSP wrappers inserted into the request and response
      // chains, and the wrappers are removed afterwards whether it succeeds or fails.
      if (!preCompiled && !invalidValue) {
         JspIdentifier.setExecutingJsp(true);
         JspIdentifier.setJsp();
         HttpServletRequestWrapper requestWrapper = wrapRequest(request);
         HttpServletResponseWrapper responseWrapper = wrapResponse(response);
         boolean exception = false;
         try {
            // Counts the request as in flight so that a page retired meanwhile is not destroyed
            // while it still serves this request.
            descriptor.beginRequest();
            // A request or response that came wrapped keeps its outer wrappers for the page.
            page.service(request instanceof HttpServletRequestWrapper ? request : requestWrapper,
               response instanceof HttpServletResponseWrapper ? response : responseWrapper);
         } catch(Throwable ex) {
            // Any Throwable, Errors included, is rethrown as a ServletException after cleanup, and
            // the flag stops the finally block from doing the same cleanup again.
            exception = true;
            unwrapRequest(requestWrapper);
            unwrapResponse(responseWrapper);
            JspIdentifier.setExecutingJsp(false);
            JspIdentifier.unsetJsp();          
            throw new ServletException(ex);
         } finally {
            // Always runs, keeping the in-flight count balanced so that retired pages can still be
            // destroyed.
            descriptor.endRequest();          
            if(!exception) {
               unwrapRequest(requestWrapper);
               unwrapResponse(responseWrapper);
               JspIdentifier.setExecutingJsp(false);
               JspIdentifier.unsetJsp();
            }
         }
      }
   }
   
   
   /**
    * For a wrapped request, walks to the innermost HttpServletRequestWrapper and, unless that
    * wrapper is already a JspRequestWrapper, inserts a new one between it and the underlying
    * request. It returns that innermost wrapper, not the outer one, and unwrapRequest later starts
    * from it. An unwrapped request simply gets a new JspRequestWrapper.
    */
   protected HttpServletRequestWrapper wrapRequest(HttpServletRequest request) {
      if(request instanceof HttpServletRequestWrapper) {
         HttpServletRequestWrapper wrapper = (HttpServletRequestWrapper)request;
         ServletRequest req = wrapper.getRequest();
         while(req instanceof HttpServletRequestWrapper) {
            wrapper = (HttpServletRequestWrapper)req;
            req = wrapper.getRequest();
         }
         if(!(wrapper instanceof JspRequestWrapper)) {
            wrapper.setRequest(new JspRequestWrapper((HttpServletRequest)req));
         }
         return wrapper;
      }
      return new JspRequestWrapper(request);
   }
   
   
   /**
    * Same as wrapRequest on the response side: a JspResponseWrapper is inserted below the
    * innermost wrapper, or returned as a new wrapper when the response is not wrapped.
    */
   protected HttpServletResponseWrapper wrapResponse(HttpServletResponse response) {
      if(response instanceof HttpServletResponseWrapper) {
         HttpServletResponseWrapper wrapper = (HttpServletResponseWrapper)response;
         ServletResponse resp = wrapper.getResponse();
         while(resp instanceof HttpServletResponseWrapper) {
            wrapper = (HttpServletResponseWrapper)resp;
            resp = wrapper.getResponse();
         }
         if(!(wrapper instanceof JspResponseWrapper)) {
            wrapper.setResponse(new JspResponseWrapper((HttpServletResponse)resp));
         }
         return wrapper;
      }
      return new JspResponseWrapper(response);
   }
   
   
   /**
    * Walks down from the given wrapper to the first JspRequestWrapper and links the wrapper above
    * it straight to the request it wraps, removing it from the chain. When the given wrapper is
    * itself the JspRequestWrapper there is nothing above it to relink, and the chain is left as it
    * is.
    */
   protected void unwrapRequest(HttpServletRequestWrapper wrapper) {
      if(wrapper != null) {
         HttpServletRequestWrapper previous = null;
         ServletRequest req = wrapper;
         while(!(req instanceof JspRequestWrapper)) {
            previous = (HttpServletRequestWrapper)req;
            req = previous.getRequest();
         }
         if(previous != null) {
            previous.setRequest(((JspRequestWrapper)req).getRequest());
         }
      }
   }

   
   /**
    * Reverses wrapResponse in the same way as unwrapRequest does for requests.
    */
   protected void unwrapResponse(HttpServletResponseWrapper wrapper) {
      if(wrapper != null) {
         HttpServletResponseWrapper previous = null;
         ServletResponse resp = wrapper;
         while(!(resp instanceof JspResponseWrapper)) {
            previous = (HttpServletResponseWrapper)resp;
            resp = previous.getResponse();
         }
         if(previous != null) {
            previous.setResponse(((JspResponseWrapper)resp).getResponse());
         }
      }
   }

   
   /**
    * The load time recorded here becomes the baseline for checkURLs: a source URL modified later
    * marks the page as changed. Any failure while creating or initializing the page becomes a
    * ServletException.
    */
   protected JspPage initJsp (JspPageDescriptor descriptor, Class pageClass) throws ServletException {
      try {
         JspPage page = (JspPage)pageClass.newInstance();
         page.init(new JspServletConfigWrapper(getServletConfig()));
         descriptor.setTime(System.currentTimeMillis());
         return page;
      } catch(java.lang.Throwable ex) {
         throw new ServletException(ex);
      }
   }

   /**
    * This retires the old instance, destroyed once no request runs the page, and loads the new
    * bytes through a fresh JspClassLoader. The loader is shared by all pages, so later Class.forName
    * calls for other pages also go through the new one.
    */
   protected Class loadClass (JspPage page, JspPageDescriptor descriptor, byte[] data) {
      if(page != null) {
         descriptor.retire(page);
         m_jspClassLoader = new JspClassLoader (m_classLoader);
         m_jspClassLoader.setWorkDir(m_directory);
      }
      log(LOG_LEVEL_INFO,CLASS,MESSAGE_LOADING_JSP,descriptor.getName());
      // When no page was loaded before, the current shared loader is reused.
      return m_jspClassLoader.loadJspPageClass(descriptor.getName(),data);
   }
   
   /**
    * TranslatorException is wrapped in a ServletException, while FileNotFoundException is rethrown
    * as is, so callers can answer 404.
    */
   protected byte[] translate (JspPageDescriptor descriptor, HttpServletRequest request, HttpServletResponse response) throws ServletException,FileNotFoundException{
      log(LOG_LEVEL_INFO,CLASS,MESSAGE_TRANSLATING_JSP,descriptor.getName());
      try{ return descriptor.translate(request, response);
      }catch(TranslatorException ex){ throw new ServletException(ex);
      }catch (FileNotFoundException e){ throw e;
      }
   }
   
   /**
    * Precedence: the JSP_FILE attribute, then the include servlet path, then the include path
    * info, then the request's servlet path and finally its path info. The JSP_FILE attribute is
    * removed once read, so it applies to this lookup only.
    */
   protected String getPathToJsp(HttpServletRequest request){
	   String path= (String)request.getAttribute(ServletContainerAdapter.JSP_FILE);
	   if(path==null){
		   path = (String)request.getAttribute(ATTR_SERVLET_PATH);
		   if(path==null){
			   path=(String)request.getAttribute(ATTR_PATH_INFO);
			   if(path==null){
				   path=request.getServletPath();
				   if(path==null){
					   path=request.getPathInfo();
				   }
			   }
		   }
	   } else {
		   request.removeAttribute(ServletContainerAdapter.JSP_FILE);
	   }
	   return path;
   }
   /**
    * Runs in init and again on every monitor tick, so each of these fields can change between
    * requests. Unknown policy or check mode values fall back to whenChanged and asynchronous with
    * a warning, and missing boolean parameters read as false.
    */
   protected void getConfigurationValues() {
      // Uses the class loader in the context attribute when there is one, and otherwise this
      // servlet's own loader.
      m_classLoader = (ClassLoader)getConfigurationValue("com.hp.servlet.classloader",ClassLoader.class,false,this.getClass().getClassLoader());
      // Seeded lookup: if the context attribute is missing, the bundle entry replaces the system
      // class path default, which stays when the bundle or key is missing.
      m_classPath = (String)getConfigurationValue("com.hp.servlet.class.path",String.class,true,System.getProperty("java.class.path"));
      String recompilePolicy = m_config.getInitParameter("com.hp.servlet.jsp.recompile.policy");
      if(recompilePolicy == null) {
         recompilePolicy = RECOMPILE_POLICY_WHEN_CHANGED;
      }
      if(recompilePolicy.equalsIgnoreCase(RECOMPILE_POLICY_NEVER)) {
         m_recompilePolicy = RECOMPILE_POLICY_NEVER;
      } else if (recompilePolicy.equalsIgnoreCase(RECOMPILE_POLICY_FIRST_REQUEST_IF_NEEDED)) {
         m_recompilePolicy = RECOMPILE_POLICY_FIRST_REQUEST_IF_NEEDED;
      } else if (recompilePolicy.equalsIgnoreCase(RECOMPILE_POLICY_FIRST_REQUEST_ALWAYS)) {
         m_recompilePolicy = RECOMPILE_POLICY_FIRST_REQUEST_ALWAYS;
      } else if (recompilePolicy.equalsIgnoreCase(RECOMPILE_POLICY_WHEN_CHANGED)) {
         m_recompilePolicy = RECOMPILE_POLICY_WHEN_CHANGED;
      } else {
         m_recompilePolicy = RECOMPILE_POLICY_WHEN_CHANGED;
         log(LOG_LEVEL_WARNING,CLASS,MESSAGE_INVALID_VALUE,recompilePolicy,"com.hp.servlet.jsp.recompile.policy",m_recompilePolicy);
      }
      String recompileCheckMode = m_config.getInitParameter("com.hp.servlet.jsp.recompile.check.mode");
      if(recompileCheckMode == null) {
         recompileCheckMode = RECOMPILE_CHECK_MODE_ASYNCHRONOUS;
      }
      if(recompileCheckMode.equalsIgnoreCase(RECOMPILE_CHECK_MODE_ASYNCHRONOUS)) {
         m_recompileCheckMode = RECOMPILE_CHECK_MODE_ASYNCHRONOUS;
      } else if (recompileCheckMode.equalsIgnoreCase(RECOMPILE_CHECK_MODE_SYNCHRONOUS)) {
         m_recompileCheckMode = RECOMPILE_CHECK_MODE_SYNCHRONOUS;
      } else {
         m_recompileCheckMode = RECOMPILE_CHECK_MODE_ASYNCHRONOUS;
         log(LOG_LEVEL_WARNING,CLASS,MESSAGE_INVALID_VALUE,recompileCheckMode,"com.hp.servlet.jsp.recompile.check.mode",m_recompileCheckMode);
      }
      m_javaCompiler = m_config.getInitParameter("com.hp.servlet.jsp.java.compiler");
      m_useSourcepath=Boolean.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.java.compiler.use.sourcepath")).booleanValue();
      // The work directory is taken from a context attribute, despite the init-parameter style of
      // the name's constant.
      m_directory = (java.io.File)m_application.getAttribute(INIT_PARAM_NAME_WORK_DIR);
      // getThreshold logs through the threshold still in effect, so messages about the level
      // change are filtered by the old level.
      m_threshold = getThreshold();
      m_keepXml = Boolean.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.keep.xml")).booleanValue();
      m_keepJava = Boolean.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.keep.java")).booleanValue();
      m_keepClass = Boolean.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.keep.class")).booleanValue();
      m_refreshRate = getConfigRefreshRate();
      m_runtimeEnvironment=(JspContainerRuntimeEnvironment)m_application.getAttribute("com.hp.servlet.jsp.runtime");
   }

   
   /**
    * A missing parameter makes Integer.valueOf throw, which keeps the 60-second default, as any
    * non-numeric text does. A value of 0 or less is returned as is, and Timer.schedule in init
    * rejects a period that is not positive.
    */
   private int getConfigRefreshRate(){
	   int rate=DEFAULT_CONFIGURATION_REFRESH_RATE;
	   try{
		   rate=Integer.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.refresh.config")).intValue();
	   }catch (Exception ex){
	   	  //Do nothing, just reuse default if wrong value was entered.
	   }
	   return rate;
   }
   
   /**
    * A missing parameter is treated as "INFO". The change message is logged only when the parsed
    * level differs from the current m_threshold.
    */
   protected int getThreshold() {
      String levelText = m_config.getInitParameter("com.hp.servlet.jsp.log.level");
      if(levelText == null) {
         log(LOG_LEVEL_INFO,CLASS,MESSAGE_NO_LOG_LEVEL);
         levelText = "INFO";
      }
      int res = getThreshold(levelText);
      if(res != m_threshold) {
         log(LOG_LEVEL_INFO,CLASS,MESSAGE_SETTING_LOG_LEVEL,levelText);
      }
      return res;
   }

   /**
    * Case-insensitive match against s_levels, whose index is the level, so "warning" gives 4 and
    * "debug" gives 2; unrecognized text gives LOG_LEVEL_INFO.
    */
   protected int getThreshold(String levelText) {
      // Default threshold
      int toReturn = LOG_LEVEL_INFO;

      // Parse the threshold value
      if(levelText.equalsIgnoreCase(s_levels[LOG_LEVEL_NONE])) {
         toReturn = LOG_LEVEL_NONE;
      } else if(levelText.equalsIgnoreCase(s_levels[LOG_LEVEL_FLOW])) {
         toReturn = LOG_LEVEL_FLOW;
      } else if(levelText.equalsIgnoreCase(s_levels[LOG_LEVEL_DEBUG])) {
         toReturn = LOG_LEVEL_DEBUG;
      } else if(levelText.equalsIgnoreCase(s_levels[LOG_LEVEL_INFO])) {
         toReturn = LOG_LEVEL_INFO;
      } else if(levelText.equalsIgnoreCase(s_levels[LOG_LEVEL_WARNING])) {
         toReturn = LOG_LEVEL_WARNING;
      } else if(levelText.equalsIgnoreCase(s_levels[LOG_LEVEL_ERROR])) {
         toReturn = LOG_LEVEL_ERROR;
      } else if(levelText.equalsIgnoreCase(s_levels[LOG_LEVEL_CRITICAL])) {
         toReturn = LOG_LEVEL_CRITICAL;
      }

      // Return the new value
      return toReturn;
   }

   protected java.io.File getFile(String parentName) {
      return new java.io.File(parentName);
   }

   /**
    * The context attribute is used only when it is non-null and assignable to clazz. Otherwise the
    * default is used, or, with seedEntry, the bundle entry under CLASS when there is one. The
    * bundle value is not checked against clazz.
    */
   protected Object getConfigurationValue(String name,Class clazz,boolean seedEntry,Object defaultValue) {
      Object value = m_application.getAttribute(name);
      if(value == null || !clazz.isAssignableFrom(value.getClass())) {
         value = defaultValue;
         if(seedEntry) {
            try {
               // A missing bundle and a missing key both raise MissingResourceException, and both
               // leave the default in place.
               value = ResourceBundle.getBundle(CLASS).getObject(name);
            } catch(MissingResourceException exception) {
               value = defaultValue;
            }
         }
      }
      return value;
   }

   /**
    * The first get needs no explicit lock; on a miss, the lock on the synchronized map plus a
    * second get make sure only one descriptor is ever created per path, which the per-descriptor
    * locks in _service depend on.
    */
   protected JspPageDescriptor getDescriptor(String path) {
      JspPageDescriptor   toReturn = (JspPageDescriptor)m_descriptors.get(path);
      if(toReturn == null) {
         synchronized(m_descriptors) {
            toReturn = (JspPageDescriptor)m_descriptors.get(path);
            if(toReturn == null) {
               toReturn = new JspPageDescriptor(path);
               m_descriptors.put(path,toReturn);
            }
         }
      }
      return toReturn;
   }

   /**
    * Each overload passes its argument count, so logImpl builds a format array of exactly that
    * length.
    */
   protected void log(int level,String base,String key) {
      logImpl(level,base,key,0,null,null,null,null,null,null,null,null,null,null);
   }
 
   protected void log(int level,String base,String key, Object arg0) {
      logImpl(level,base,key,1,arg0,null,null,null,null,null,null,null,null,null);
   }
 
   protected void log(int level,String base,String key, Object arg0,Object arg1) {
      logImpl(level,base,key,2,arg0,arg1,null,null,null,null,null,null,null,null);
   }
 
   protected void log(int level,String base,String key, Object arg0,Object arg1,Object arg2) {
      logImpl(level,base,key,3,arg0,arg1,arg2,null,null,null,null,null,null,null);
   }
 
   protected void log(int level,String base,String key, Object arg0,Object arg1,Object arg2,Object arg3) {
      logImpl(level,base,key,4,arg0,arg1,arg2,arg3,null,null,null,null,null,null);
   }
 
   protected void log(int level,String base,String key, Object arg0,Object arg1,Object arg2,Object arg3,Object arg4) {
      logImpl(level,base,key,5,arg0,arg1,arg2,arg3,arg4,null,null,null,null,null);
   }
 
   protected void log(int level,String base,String key, Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5) {
      logImpl(level,base,key,6,arg0,arg1,arg2,arg3,arg4,arg5,null,null,null,null);
   }
 
   protected void log(int level,String base,String key, Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5,Object arg6) {
      logImpl(level,base,key,7,arg0,arg1,arg2,arg3,arg4,arg5,arg6,null,null,null);
   }
 
   protected void log(int level,String base,String key, Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5,Object arg6,Object arg7) {
      logImpl(level,base,key,8,arg0,arg1,arg2,arg3,arg4,arg5,arg6,arg7,null,null);
   }

   protected void log(int level,String base,String key, Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5,Object arg6,Object arg7,Object arg8) {
      logImpl(level,base,key,9,arg0,arg1,arg2,arg3,arg4,arg5,arg6,arg7,arg8,null);
   }

   protected void log(int level,String base,String key, Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5,Object arg6,Object arg7,Object arg8,Object arg9) {
      logImpl(level,base,key,10,arg0,arg1,arg2,arg3,arg4,arg5,arg6,arg7,arg8,arg9);
   }

   /**
    * A message is written only when logging is on, the level is at or above the threshold, the
    * level is no higher than critical, and the servlet is not destroyed (m_application non-null).
    * With the threshold at 3, a level 3 message prints as "Info: " followed by the formatted text,
    * and a level 2 message is dropped. A missing bundle or key drops the message silently.
    */
   protected void logImpl(int level,String base,String key,int number,Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5,Object arg6,Object arg7,Object arg8,Object arg9) {
      if(m_threshold > LOG_LEVEL_NONE && level >= m_threshold && level <= LOG_LEVEL_CRITICAL && m_application != null) {
	      try {
		      String format = ResourceBundle.getBundle(base).getString(key);
   		   // Nested checks copy only the first number arguments, so, for example, number 2 fills
   		   // args[0] and args[1].
   		   Object args[] = new Object[number];
   		   if(number > 0) {
      		   args[0] = arg0;
      		   if(number > 1) {
         		   args[1] = arg1;
         		   if(number > 2) {
            		   args[2] = arg2;
            		   if(number > 3) {
               		   args[3] = arg3;
               		   if(number > 4) {
                  		   args[4] = arg4;
                  		   if(number > 5) {
                     		   args[5] = arg5;
                     		   if(number > 6) {
                        		   args[6] = arg6;
											if(number > 7) {
                              		args[7] = arg7;
												if(number > 8) {
                                 		args[8] = arg8;
														if(number > 9) {
                                       		args[9] = arg9;
														}
													}
												}
				                  }
      				         }
         				   }	
            			}
         			}
				   }
				   }
	         m_application.log(s_levels[level]+": "+MessageFormat.format(format,args));
			   } catch(java.util.MissingResourceException exception) {}
      }
   }


   
   /**
    * The timer is cancelled first so no further monitor run starts against the fields cleared
    * below; a run in progress holds the servlet's lock, and this waits for it.
    */
   public synchronized void destroy() {
      m_timer.cancel();
      // Only each descriptor's current page is destroyed here.
      java.util.Iterator ite = m_descriptors.values().iterator();
      JspPageDescriptor descriptor = null;
      while(ite.hasNext()) {
         descriptor = (JspPageDescriptor)ite.next();
         if(descriptor != null && descriptor.getPage() != null) {
            descriptor.getPage().destroy();
         }
      }
      // Clearing m_timer signals a monitor run that is already waiting for the lock to return at
      // once, and the null m_application stops all further logging.
      m_timer = null;
      m_config = null;
      m_application  = null;
      m_threshold = LOG_LEVEL_INFO;
      m_classLoader = null;
      m_classPath = null;
      m_recompilePolicy = null;
      m_recompileCheckMode = null;
		m_javaCompiler = null;
      m_keepXml = false;
      m_keepJava = false;
      m_keepClass = false;
      m_descriptors = null;
      m_jspClassLoader = null;
   }

   public String toString() {
      return getClass().getName()+"[info="+getServletInfo()+"]";
   }


   /**
    * Timer task scheduled by init; it holds the servlet's lock for its whole run, so it never
    * overlaps destroy.
    */
   private static class JspServletMonitor extends java.util.TimerTask {
      /**
       * Log calls from the monitor use this class name as the bundle base, so its messages come
       * from a different bundle than the servlet's.
       */
      public final String CLASS = JspServletMonitor.class.getName();
      private final JspServlet servlet;

      public JspServletMonitor(JspServlet servlet) {
         this.servlet = servlet;
      }

      public void run() {
         // A run waits for a destroy in progress, and does nothing after it.
         synchronized(servlet) {
            if(servlet.m_timer == null) {
               return;
            }
            servlet.log(LOG_LEVEL_DEBUG,CLASS,MESSAGE_MONITER_ACTIVATED);
            servlet.log(LOG_LEVEL_DEBUG,CLASS,MESSAGE_REFRESHING_CONFIG);
            // Re-reads the configuration first, so the mode and policy tested below are the
            // current ones.
            servlet.getConfigurationValues();
            // Only the asynchronous whenChanged combination checks pages here; in synchronous mode
            // _service checks each page as it is requested.
            if(servlet.m_recompileCheckMode == RECOMPILE_CHECK_MODE_ASYNCHRONOUS && servlet.m_recompilePolicy.equals(RECOMPILE_POLICY_WHEN_CHANGED) ) {
               java.util.ArrayList list = null;
               servlet.log(LOG_LEVEL_INFO,CLASS,MESSAGE_CHECKING_ALL_JSPS);
               list = new ArrayList();
               JspPageDescriptor   descriptor = null;
               // Descriptors are copied under the map lock and checked after it is released, so
               // slow URL checks do not block getDescriptor from adding new paths.
               synchronized(servlet.m_descriptors) {
                  // The loop body is empty: the update clause adds the descriptor for each key to
                  // the list.
                  for(java.util.Iterator i = servlet.m_descriptors.keySet().iterator(); i.hasNext(); list.add(servlet.m_descriptors.get(i.next()))) {}
               }
               if(list.size() > 0) {
                  for(int i = 0; i < list.size(); i++) {
                     descriptor = (JspPageDescriptor)list.get(i);
                     // checkURLs only sets the changed flag; the recompile itself happens on the
                     // page's next request.
                     if(descriptor.checkURLs()) {
                        servlet.log(LOG_LEVEL_INFO,CLASS,MESSAGE_JSP_NEEDS_RECOMPILE,descriptor.getPath());
                     }
                  }
                  list.clear();
                  list = null;
               }
            }
            servlet.log(LOG_LEVEL_DEBUG,CLASS,MESSAGE_MONITER_FINISHED);
         }
      }
   }

   /**
    * Non-static, so it reads the servlet's current compiler, work directory and keep settings on
    * every translate. It is passed as the TranslatorContext to the translators it creates.
    * m_retired holds replaced page instances and also serves as the lock for the request counters.
    */
   private class JspPageDescriptor implements TranslatorContext {
      private String                m_path;
      private String                m_packageName;
      private String                m_className;
      private String                m_name;
      private JspPage               m_page;
      private int                   m_currentCount;
      private long                  m_totalCount;
      private JspTranslator         m_translator;
      private URL[]                 m_urls;
      private long                  m_time;
      private boolean               m_changed;
      private boolean               m_isFirst;
      private ArrayList             m_retired = new ArrayList();

      public JspPageDescriptor(String jspPath) {
         m_path            = jspPath;
         m_packageName     = JspUtils.getServletPackageNameForJspPath(m_path);
         m_className       = JspUtils.getServletClassNameForJspPath(m_path);
         // For example package "a.b" and class "C" give "a.b.C"; a null package gives "C".
         m_name            = (m_packageName != null ? m_packageName+"." : "")+m_className;
         m_page            = null;
         m_currentCount    = 0;
         m_totalCount      = 0;
         m_translator      = null;
         m_urls            = null;
         // Until initJsp or needsRecompile sets a positive time, checkURLs has no baseline and
         // checks no URLs.
         m_time            = -1;
         m_changed         = false;
         m_isFirst         = true;
      }

      public String getPath() {
         return m_path;
      }

      public String getPackageName() {
         return m_packageName;
      }

      public String getClassName() {
         return m_className;
      }

      public String getName() {
         return m_name;
      }

      public void setPage(JspPage page) {
         m_page = page;
      }

      public JspPage getPage() {
         return m_page;
      }

      public void setURLs(URL[] urls) {
         m_urls = urls;
      }

      public void beginRequest() {
         synchronized(m_retired) {
            m_currentCount++;
         }
      }

      /**
       * m_currentCount counts requests in flight, and m_totalCount counts completed requests and
       * only ever grows. The last request out destroys the retired pages.
       */
      public void endRequest() {
         synchronized(m_retired) {
            m_currentCount--;
            m_totalCount++;
            retire(null);
         }
      }

      /**
       * Adds a replaced page, if any, to the retired ones, and destroys them all when no request
       * is in flight.
       */
      public void retire(JspPage page) {
         synchronized(m_retired) {
            if(page != null) {
               m_retired.add(page);
            }
            if(m_currentCount == 0) {
               for(int i = 0; i < m_retired.size(); i++) {
                  ((JspPage)m_retired.get(i)).destroy();
               }
               m_retired.clear();
            }
         }
      }

      /**
       * True only while no request on this descriptor has completed and setFirstRequest(false) has
       * not been called.
       */
      public boolean isFirstRequest() {
         boolean first = false;
         if(m_totalCount == 0) {
            first = true;
         }
         return (first && m_isFirst);
      }

      public void setFirstRequest(boolean flag) {
         m_isFirst = flag;
      }

      /**
       * Stops at the first URL modified after m_time; a failure to read a URL also counts as a
       * change. For example, with m_time 1000, a URL last modified at 1500 sets the flag. The flag
       * stays set, and no further URLs are checked, until translate clears it.
       */
      public boolean checkURLs() {
         if(m_time > 0 && !m_changed) {
				URL[] urls = m_urls;
            if(urls != null && urls.length > 0) {
               for(int i = 0; i < urls.length && !m_changed; i++) {
                  try {
                     if(getLastModified(urls[i]) > m_time) {
                        m_changed = true;
                     }
                  } catch(Exception exception) {
                     m_changed = true;
                  }
               }
            }
         }
         return m_changed;
      }

      /**
       * Jar entries report the entry's own time rather than the jar's;
       * URLConnection.getLastModified returns 0 when the time is unknown, which never counts as
       * newer.
       */
      protected long getLastModified(URL url) throws IOException {
         long    timestamp = 0;
         URLConnection connection = url.openConnection();
         if(connection instanceof JarURLConnection) {
            timestamp = ((JarURLConnection)connection).getJarEntry().getTime();
         } else {
            timestamp = connection.getLastModified();
         }
         return timestamp;
      }

      /**
       * With a page loaded, the answer is the changed flag. Without one, it decides from the class
       * file in the work directory: a missing file means recompile; otherwise the file's time
       * becomes the baseline, an XML translation collects the page's dependency URLs, and any URL
       * newer than the class file, or any translation failure, means recompile.
       */
      public boolean needsRecompile() {
         if(m_page != null) {
            return m_changed;
         }
         boolean               toReturn = true;
         Vector                urls     = new Vector();
         java.io.File          file     = new java.io.File(JspUtils.getBaseFileName(m_packageName,m_className,m_directory)+(".class"));
         if(file.isFile()) {
            m_time = file.lastModified();
            JspToXmlTranslator translator = new JspToXmlTranslator(this);
            try {
               translator.translate(m_path);
               for(java.util.Iterator i = translator.getURLs().iterator(); i.hasNext(); urls.add(i.next())) {}
               URL[] converted = new URL[urls.size()];
               for(int i = 0; i < urls.size(); i++) {
                  converted[i] = (URL)urls.elementAt(i);
               }
               setURLs(converted);
               toReturn = checkURLs();
            } catch(java.io.FileNotFoundException exception) {
               toReturn = true;
            } catch(TranslatorException exception) {
               toReturn = true;
            }
         } else {
            toReturn = true;
         }
         return toReturn;
      }

      /**
       * True only when no page is loaded and no class file exists in the work directory.
       */
      public boolean needsCompile() {
         if(m_page != null) {
            return false;
         }
         return !classExists();
      }

      protected boolean classExists() {
         java.io.File file = new java.io.File(JspUtils.getBaseFileName(m_packageName,m_className,m_directory)+(".class"));
         return file.isFile();
      }

      /**
       * One translator is reused per descriptor, but the servlet's current settings are pushed
       * into it on every call. The URLs it reports replace the dependency list, and the changed
       * flag is cleared because these bytes reflect the current sources.
       */
      public byte[] translate(HttpServletRequest request,HttpServletResponse response) throws TranslatorException,FileNotFoundException {
         if(m_translator == null) {
            m_translator = new JspTranslator(this);
         }
         m_translator.setJavaCompiler(m_javaCompiler);
         m_translator.setUseSourcepath(m_useSourcepath);
         m_translator.setDirectory(m_directory);
         m_translator.setKeepXml(m_keepXml);
         m_translator.setKeepJava(m_keepJava);
         m_translator.setKeepClass(m_keepClass);
         byte[] toReturn = m_translator.translate(m_path,m_packageName,m_className);
         m_urls = m_translator.getURLs();
         m_changed = false;
         return toReturn;
      }

      public void setTime(long timestamp) {
         m_time = timestamp;
      }

      /**
       * A malformed resource name gives null instead of an exception.
       */
      public URL getResource(String name) {
         URL resource = null;
         try {
            resource = m_application.getResource(name);
         } catch(java.net.MalformedURLException exception) {
            resource = null;
         }
         return resource;
      }

      public String getClassPath() {
         return m_classPath;
      }

		/**
		 * Read from the java.ext.dirs system property on first use and cached in the servlet's
		 * field, shared by all descriptors.
		 */
		public String getExtDirs(){
			if(m_extDirs==null){
				m_extDirs=System.getProperty("java.ext.dirs");
			}
			return m_extDirs;
		}
      /**
       * Cached across all pages of this servlet under prefix+"/"+uri, so "p" and "u" share the
       * key "p/u".
       */
      public TagLibraryInfoImpl getTagLibraryInfo(String prefix,String uri) throws java.net.MalformedURLException,javax.xml.parsers.ParserConfigurationException,java.io.IOException,org.xml.sax.SAXException {
         TagLibraryInfoImpl toReturn = (TagLibraryInfoImpl)m_tagLibInfo.get(prefix+"/"+uri);
         if(toReturn == null) {
            toReturn = new TagLibraryInfoImpl(prefix,uri,m_runtimeEnvironment);
            m_tagLibInfo.put(prefix+"/"+uri,toReturn);
         }
         return toReturn;
      }
   }
}
