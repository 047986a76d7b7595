/*
 * Servlet that bootstraps an Avalanche container at init and publishes its applications as servlet
 * context attributes. It serves multipart POSTs by passing the uploaded data part to a connector
 * named in the path and returning the result as raw bytes. Config and Log4j 2 file paths come from
 * JNDI first and then from init parameters. The Avalanche is taken from JNDI when possible and
 * otherwise created. destroy stops the container and shuts logging down if a logger context was
 * set up.
 */
package ru.miviza.servlet.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

import ru.miviza.avalanche.Application;
import ru.miviza.avalanche.Avalanche;
import ru.miviza.util.Utils;

public class AvalancheServlet extends HttpServlet {

	private static final long					serialVersionUID = -138307103855015262L;

	/**
	 * Assigned in init, from JNDI or newly created; doPost uses it without a null check.
	 */
	private Avalanche							avalanche;

	/**
	 * Non-null only when a Log4j path was configured, which is how destroy decides whether to shut
	 * logging down.
	 */
	private LoggerContext						loggerContext;

	@Override
	public void destroy() {
		if(avalanche!=null){
			avalanche.done();
		}
		if(loggerContext != null){
		    Configurator.shutdown(loggerContext);
		}
		super.destroy();
	}

	@Override
	public void init(ServletConfig config)
	throws ServletException{
		super.init(config);
		String fileConfig = null;
		String fileLog4j = null;
		Context context = null;
		// The JNDI prefix is set on the Avalanche class before the lookups below build names from
		// it.
		String jndiContext = config.getInitParameter(Avalanche.JNDI_CONTEXT);
		if(jndiContext != null){
			Avalanche.setJndiContext(jndiContext);
		}
		try{
			// If InitialContext cannot be created, context stays null and every later lookup
			// throws inside its own try block, so each falls back like a missing entry.
			context = new InitialContext();
			fileConfig = (String)context.lookup(Avalanche.getJndiContext()+'/'+Avalanche.AVALANCHE_CONFIG);
		}catch(Exception exception){
		}
		try{
			fileLog4j =  (String)context.lookup(Avalanche.getJndiContext()+'/'+Avalanche.AVALANCHE_LOG4J);
		}catch(Exception exception){
		}
		if(fileConfig==null){
			fileConfig = getInitParameter(Avalanche.AVALANCHE_CONFIG);
		}
		if(fileLog4j==null){
			fileLog4j = getInitParameter(Avalanche.AVALANCHE_LOG4J);
		}
		// The path is first resolved through Utils.getSystemParameter. A missing or unreadable
		// file is only logged, and no new config location is set.
		if(fileLog4j!=null){
			fileLog4j = Utils.getSystemParameter(fileLog4j);
			loggerContext = (LoggerContext)LogManager.getContext(false);
			File file = new File(fileLog4j);
			if(file.exists()&&file.canRead()){
				log("Log4j 2: Used file config - " + fileLog4j);
				loggerContext.setConfigLocation(file.toURI());
			}else{
				log("Log4j 2: File config " + fileLog4j + " not exist.");
			}
		}else{
			loggerContext = null;
		}
		// A successful JNDI lookup breaks out of this labelled block and skips creating an
		// Avalanche. Any failure falls through to new Avalanche(), including a null context, a
		// null result or the wrong type.
		set: {
			try {
				String jndiName = Avalanche.getJndiContext()+'/'+getInitParameter(Avalanche.AVALANCHE_JNDI);
				avalanche = (Avalanche)context.lookup(jndiName);
				avalanche.logger.info("Avalanche set from JNDI, name: " + jndiName);
				break set;
			} catch (Exception exception) {
			}
			avalanche = new Avalanche();
		}
		if(fileConfig!=null){
			fileConfig = Utils.getSystemParameter(fileConfig);
		}
		// Without a config path the Avalanche is neither configured nor initialized and no
		// applications are published. setConfig, readConfig and init run in that order before the
		// applications are enumerated.
		if(fileConfig!=null){
			avalanche.setConfig(fileConfig);
			avalanche.readConfig();
			avalanche.init();
			for(Enumeration<Application> enumeration = avalanche.getApplications(); enumeration.hasMoreElements();){
				Application module = enumeration.nextElement();
				// Each application is stored under its own name, which getApplication reads back.
				getServletContext().setAttribute(module.getName(), module);
				log(module.getName() + ": "+module.getClass().getName());
			}
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException{
		PrintWriter writer = response.getWriter();
		writer.println("<html>");
		writer.println("<head>");
		writer.println("<title>Avalanche Servlet</title>");
		writer.println("</head>");
		writer.println("<body align='center'>");
		writer.println("<h1>Avalanche Servlet</h1>");
		writer.println("</body>");
		writer.println("</html>");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException{
		String contentType = request.getContentType();
		if(contentType==null||!contentType.startsWith("multipart/")){
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}else{
			String connectorName = null;
			// The connector name is the first path segment: /conn/extra and /conn both give conn.
			// With no path info it stays null, and hasConnector decides whether that is accepted.
			String pathInfo = request.getPathInfo();
			if(pathInfo!=null){
				int index = pathInfo.indexOf('/', 1);
				if(index>0){
					connectorName = pathInfo.substring(1, index);
				}else{
					connectorName = pathInfo.substring(1);
				}
			}
			if(avalanche.hasConnector(connectorName)){
				byte data[] = null;
				Part part = request.getPart("data");
				if(part==null){
					data = null;
				}else{
					// The buffer is sized from the part's declared size and filled with
					// readNBytes; a missing data part passes null to execute.
					data = new byte[(int)part.getSize()];
					InputStream inputStream = part.getInputStream();
					inputStream.readNBytes(data, 0, data.length);
					inputStream.close();
				}
				// The connector's result is returned as octet-stream with its exact length.
				byte result[] = avalanche.execute(connectorName, request.getRemoteAddr(), data);
				response.setContentType("application/octet-stream");
				response.setContentLength(result.length);
				OutputStream outputStream = response.getOutputStream();
				outputStream.write(result);
				outputStream.close();
			}else{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}

	public Application getApplication(String name){
		Object attribute = getServletContext().getAttribute(name);
		// Returns null when the attribute is absent or is not an Application.
		return attribute instanceof Application? (Application)attribute : null;
	}

	public String getNameAvalanche(){
		// Returns null until init has assigned the Avalanche.
		if(avalanche==null){
			return null;
		}
		return avalanche.getName();
	}
}
