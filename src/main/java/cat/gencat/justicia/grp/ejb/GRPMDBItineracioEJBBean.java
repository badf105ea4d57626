/*
 * Consumes JMS messages and uses the string property OPERACIO to pick one of three jobs. An XML
 * text message starts an automatic itineration that runs through Temis. An object message carries
 * a single requirement itineration. A text message holding an integer id starts a quadrament
 * (requirement reconciliation) run. The container sets the message-driven context first, which
 * points Spring at the shared service-layer context; ejbCreate then loads that context and
 * onEjbCreate pulls the business beans from it into instance fields, which onMessage and its
 * helpers use. Failures are written to the itineration log or audit records and reported by mail
 * through itineracionsBO or quadreRequerimentsBO.
 */
package cat.gencat.justicia.grp.ejb;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.grp.bo.ItineracionsBO;
import cat.gencat.justicia.grp.bo.QuadreRequerimentsBO;
import cat.gencat.justicia.grp.bo.TemisBO;
import cat.gencat.justicia.grp.bo.TramitsRequerimentsBO;
import cat.gencat.justicia.grp.model.co.HelperRetorn;
import cat.gencat.justicia.grp.model.co.ItineracioRequeriments;
import cat.gencat.justicia.grp.model.ext.GrptbdocumentsTramits;
import cat.gencat.justicia.grp.model.ext.GrptbitineracionsAutomatiques;
import cat.gencat.justicia.grp.model.ext.GrptbitineracionsLogs;
import cat.gencat.justicia.grp.model.ext.GrptbquadramentAuditoria;
import cat.gencat.justicia.grp.model.ext.Grptbrequeriments;
import cat.gencat.justicia.grp.util.Constants;
import cat.gencat.justicia.tracom.xmlbeans.TraIncoacioAutomaticaDocument;

import es.tsystems.common.model.util.LogUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.ejb.support.AbstractJmsMessageDrivenBean;

/**
 * The business-object fields are assigned only in onEjbCreate, so each instance must be created
 * through ejbCreate before onMessage can run.
 */
public class GRPMDBItineracioEJBBean extends AbstractJmsMessageDrivenBean implements MessageDrivenBean, MessageListener {
	private static final long serialVersionUID = 1L;
	/**
	 * This is the name of the header property whose value chooses the branch in onMessage; a value
	 * matching none of the three constants below is only logged at debug level.
	 */
	private static final String HEADER_OPERACIO = "OPERACIO";
	/**
	 * The incoacio operation expects a TextMessage with XML, the Temis operation expects an
	 * ObjectMessage holding ItineracioRequeriments, and the quadre operation expects a TextMessage
	 * with a decimal id.
	 */
	private static final String OPERACIO_INCOACIO = "TRA-ITINERACIONS-GRP";
	private static final String OPERACIO_TEMIS_ITINERACIONS = "TEMIS-WS-ITINERACIONS-GRP";
	private static final String OPERACIO_QUADRE = "GRP-QUADRAMENT-GRP";
    /**
     * Two beans of the same type are looked up under different names: itineracionsExternBO is used
     * only for the Temis calls (parallelisms and per-requirement calls), and itineracionsBO
     * handles storage, logs and mail.
     */
    private ItineracionsBO itineracionsBO;
    private ItineracionsBO itineracionsExternBO;
    private TemisBO temisBO;
    private TramitsRequerimentsBO tramitsRequerimentsBO;
    private QuadreRequerimentsBO quadreRequerimentsBO;

    @Override
    public void ejbCreate() {
        LogUtil.debug("Inicialitzant MDB...");
        super.ejbCreate();
        
    }
    
    @Override
	public void onEjbCreate() {
    	LogUtil.debug(this, new Object[]{"** Inici onEjbCreate"});
		itineracionsBO = (ItineracionsBO) getBeanFactory().getBean("itineracionsBO");
		itineracionsExternBO = (ItineracionsBO) getBeanFactory().getBean("itineracionsExternBO");
		temisBO = (TemisBO) getBeanFactory().getBean("temisBO");
		tramitsRequerimentsBO = (TramitsRequerimentsBO) getBeanFactory().getBean("tramitsRequerimentsBO");
		quadreRequerimentsBO = (QuadreRequerimentsBO) getBeanFactory().getBean("quadreRequerimentsBO");

		LogUtil.debug(this, new Object[]{"** Fi onEjbCreate"});
	}
    
    @Override
    public void setMessageDrivenContext(MessageDrivenContext context) {
    	LogUtil.debug(this, new Object[]{"** Inici setMessageDrivenContext"});
        super.setMessageDrivenContext(context);
        BeanFactoryLocator bfl = ContextSingletonBeanFactoryLocator.getInstance("classpath*:spring/negoci-beanRefContext.xml");
        setBeanFactoryLocator(bfl);
        setBeanFactoryLocatorKey("serviceLayer-context");
		LogUtil.debug(this, new Object[]{"** Fi setMessageDrivenContext"});
    }
    
    /**
     * Any Exception raised inside is caught by the outer catch, logged and mailed, so it never
     * propagates to the container. A message that fails processing is therefore treated as
     * consumed and is not rolled back through an exception.
     */
    public void onMessage(Message message) {
		LogUtil.debug(this, new Object[]{"** Inici onMessage"});
		TraIncoacioAutomaticaDocument docTraIncoacio = null;
    	
		try {
        	// If the property is absent this returns null, and null matches no constant, so the
        	// message ends in the final debug branch.
        	String operacio = message.getStringProperty(HEADER_OPERACIO);

	        // This diagnostic block has its own catch, so a missing or non-integer delivery
	        // property only logs a line. For example, the vendor-specific redelivery limit may be
	        // absent, and processing still continues.
	        try {
	        	int deliveryCount = message.getIntProperty("JMSXDeliveryCount");
	        	int redeliveryLimit = message.getIntProperty("JMS_BEA_RedeliveryLimit");
	        	
	        	long dataProduccio = message.getJMSTimestamp();
	        	// A JMS expiration of 0 means the message never expires, and the log line then
	        	// shows the epoch start rather than a real deadline.
	        	long dataExpiracio = message.getJMSExpiration();
	        	
	        	Calendar calProduccio = Calendar.getInstance();
	        	calProduccio.setTimeInMillis(dataProduccio);
	        	
	        	Calendar calExpiracio = Calendar.getInstance();
	        	calExpiracio.setTimeInMillis(dataExpiracio);
	
	        	// This is logged through the error level even though it carries no error; the
	        	// prefix marks it as informational.
	        	LogUtil.error(this, new Object[]{"**NO ES ERROR: Operacio=" + operacio + ", DeliveryCount=" + deliveryCount + ", RedeliveryLimit=" + redeliveryLimit + ", dataProduccio=" + calProduccio.getTime() + ", dataExpiracio=" + calExpiracio.getTime()});
	        } catch (Exception e) {
	        	LogUtil.error(this, new Object[]{"S'ha produit un error obtenint els parametres del missatge. " + e.getMessage()});
			}
	        
			if (OPERACIO_INCOACIO.equals(operacio)) {
		        LogUtil.debug(this, new Object[]{"Obtenint el missatge de la cua jms ..."});

		        // A non-text message under this operation is not parsed; it is reported by mail
		        // with the same code used for parse failures.
		        if (message instanceof TextMessage) {
		        	TextMessage textMessage = (TextMessage) message;
		        
		        	try {
			        	// If parsing fails, the method mails and returns early; the finally block
			        	// still writes the end-of-method log line.
			        	docTraIncoacio = TraIncoacioAutomaticaDocument.Factory.parse(textMessage.getText());
			        	LogUtil.debug(this, new Object[]{docTraIncoacio.toString()});
		        	} catch (Exception e) {
		        		LogUtil.error(this, new Object[]{"Error obtenint el missatge de la cua jms. " + e});
		        		itineracionsBO.obtenirEnviamentMailItineracionsAutomatiques("RIR","S'ha produït un error obtenint el missatge de la itineració automàtica des de la cua jms. " + e.getMessage());
		        		return;
					}
		        	
		        	// The called method catches its own Exceptions, so an itineration failure
		        	// never reaches the outer catch of onMessage.
		        	realitzarProcesTraItineracioAutomatica(docTraIncoacio);
		        } else {
		    		LogUtil.error(this, new Object[]{"Error obtenint el missatge de la cua jms."});
		    		itineracionsBO.obtenirEnviamentMailItineracionsAutomatiques("RIR","S'ha produït un error obtenint el missatge de la itineració automàtica des de la cua jms.");
		        }   		        
	    	} else if (OPERACIO_TEMIS_ITINERACIONS.equals(operacio)) {
	    		ItineracioRequeriments itineracioRequeriments = null;
				
	    		if (message instanceof ObjectMessage) {
		            ObjectMessage obj = (ObjectMessage) message;
		            // The cast throws ClassCastException if the payload is another type. That
		            // exception is not a JusticiaBusinessException, so it skips the inner catch
		            // and is mailed by the outer catch with the RIR code.
		            itineracioRequeriments = (ItineracioRequeriments)obj.getObject();
		            
		            try {
		            	realitzarItineracioTemis(itineracioRequeriments);
					} catch (JusticiaBusinessException e) {
						LogUtil.error(this, new Object[]{"Error desconegut al mètode onMessage(). " + e});
						itineracionsBO.obtenirEnviamentMailItineracions("S'ha produït un error desconegut obtenint el missatge de la itineració " + e.getMessage());
					}
	    		} else {
	    			LogUtil.error(this, new Object[]{"Error obtenint el missatge de la cua jms."});
	    			itineracionsBO.obtenirEnviamentMailItineracions("S'ha produït un error obtenint el missatge des de la cua jms.");
	    		}
	    	} else if (OPERACIO_QUADRE.equals(operacio)) {
	    		Integer idQuadrament = null;
	    		
	    		if (message instanceof TextMessage) {
	    			// The text must be a decimal integer: "42" gives 42, while "abc" throws
	    			// NumberFormatException and lands in the outer catch. A non-text message under
	    			// this operation is ignored without any log line.
	    			idQuadrament = Integer.valueOf(((TextMessage) message).getText());
	    			realitzarProcesQuadrament(idQuadrament);
	    		}
	    	} else {
		        LogUtil.debug(this, new Object[]{"No és una itineració automàtica. Operacio = " + operacio});
	    	}
	    	
			
		} catch (Exception e) {
	        // This is the catch-all for every branch, Temis and quadrament included, and it always
	        // mails through the automatic-itineration channel with the RIR code.
	        LogUtil.error(this, new Object[]{"Error desconegut al mètode onMessage(). " + e});
	        itineracionsBO.obtenirEnviamentMailItineracionsAutomatiques("RIR","S'ha produït un error desconegut obtenint el missatge de la itineració automàtica. " + e.getMessage());
		} finally {
			LogUtil.debug(this, new Object[]{"** Fi onMessage"});
		}
	}
    
    @Override
    public void ejbRemove() {
    }

    /**
     * Runs the stages in order, each guarded by continuar: create the log row, create the
     * itineration row, fetch the Temis parallelisms, list the procedure's requirements, call Temis
     * once per requirement, then set the final state. Once the itineration row exists, every stage
     * failure sets state E, stamps the log with an error code and mails the source XML. The outer
     * catch covers the first step and any failure inside the error handling itself; it only mails
     * and changes no state.
     */
    private void realitzarProcesTraItineracioAutomatica(TraIncoacioAutomaticaDocument docTraIncoacio) {
    	LogUtil.error(this, new Object[]{"** NO ES ERROR: Inici realitzarItineracioAutomatica"});
    	
    	boolean continuar = true;
    	GrptbitineracionsLogs itineracioLog = null;
    	GrptbitineracionsAutomatiques iti = null;
    	// Starts empty so the variable is never null. It is replaced at the parallelism step, and
    	// the same map is then passed to every per-requirement call.
    	Map<String, Object> mapParalelismesT2 = new HashMap<String, Object>();
    	
    	try {
    		LogUtil.error(this, new Object[]{"** NO ES ERROR: Cridant altaItineracionsLogIncoacioAuto ..."});
    		// The log row is created before anything else so later failures have a record to
    		// stamp. If this call throws, only the outer catch runs, and it only mails.
    		itineracioLog = itineracionsBO.altaItineracionsLogIncoacioAuto(docTraIncoacio);
    		
    		try {
    			iti = itineracionsBO.altaEntradaDadesItineracioAutomatica(docTraIncoacio);
    		} catch (Exception e) {
    			String descError = "S'ha produït un error al crear una entrada a la BBDD amb les dades de la Itineració Automàtica.";
    			LogUtil.error(this, new Object[]{descError});
    	    	LogUtil.error(this, new Object[]{e});
    			
				modificaItineracionsLog(itineracioLog, Constants.ITINERACIO_AUTO_CODI_ERROR_DESCONEGUT, descError);
				itineracionsBO.obtenirEnviamentMailItineracionsAutomatiques(null, descError + " - " + e.getMessage() + "\n\n" + docTraIncoacio.toString());
				continuar = false;
    		}

    		if (continuar) {
    			try {
    				LogUtil.error(this, new Object[]{"** NO ES ERROR: Cridant obtenirParalelismesT2ItineracioAutomatica ... ID_ITINERACIO: " + iti.getIdItineracio()});
    				mapParalelismesT2 = itineracionsExternBO.obtenirParalelismesT2ItineracioAutomatica(iti);
    				LogUtil.error(this, new Object[]{"** NO ES ERROR: Fi crida obtenirParalelismesT2ItineracioAutomatica ... ID_ITINERACIO: " + iti.getIdItineracio()});
    			} catch (Exception e) {
    				String descError = "S'ha produït un error obtenint els paral·lelismes de les dades amb Temis durant la itineració automàtica amb ID " + iti.getIdItineracio();
        			LogUtil.error(this, new Object[]{descError});
        	    	LogUtil.error(this, new Object[]{e});
        	    	
        	    	modificarDadesItineracioAutomatica(iti, "E", "Itineració amb errors");
					modificaItineracionsLog(itineracioLog, Constants.ITINERACIO_AUTO_CODI_ERROR_DESCONEGUT, descError);
					itineracionsBO.obtenirEnviamentMailItineracionsAutomatiques(null, descError + " - " + e.getMessage() + "\n\n" + docTraIncoacio.toString());
					continuar = false;
        		}
    		}
    		
    		if (continuar) {
	    		List<Grptbrequeriments> llista = itineracionsBO.obtenirLlistaRequerimentsProcediment(iti);
				
				// An empty list is not treated as an error: the state becomes F with the
				// finished-without-requirements description, and no Temis call is made.
				if (llista.isEmpty()) {
					LogUtil.error(this, new Object[]{"** NO ES ERROR: No hi ha cap requeriment associat a la itineració automàtica amb ID " + iti.getIdItineracio()});
					LogUtil.info(this, new Object[]{docTraIncoacio.toString()});
					modificarDadesItineracioAutomatica(iti, "F", "Finalitzada sense requeriments a itinerar");
				} else {
					Grptbrequeriments req = null;
					
					try {
						Iterator<Grptbrequeriments> iterator = llista.iterator();
						while (iterator.hasNext()) {
							req = iterator.next();
							
							LogUtil.error(this, new Object[]{"** NO ES ERROR: Cridant realitzarCridaTemisItineracioAutomatica pel Id. req=" + req.getIdRequeriment()});
							HashMap<String, Object> retorn = itineracionsExternBO.realitzarCridaTemisItineracioAutomatica(req, iti, mapParalelismesT2);
							// The value is unboxed, so a missing codiRetorn throws
							// NullPointerException, which the catch below handles as an unknown
							// error.
							if ((Integer)retorn.get("codiRetorn") == -1) {
								String descError = "S'ha produït un error de dades pel Id. requeriment " + req.getIdRequeriment() + " durant la itineració automàtica amb ID " + iti.getIdItineracio();
								LogUtil.error(this, new Object[]{descError});
								modificarDadesItineracioAutomatica(iti, "E", "Itineració amb errors");
								modificaItineracionsLog(itineracioLog, Constants.ITINERACIO_AUTO_CODI_ERROR_DADES, retorn.get("descRetorn").toString());
								itineracionsBO.obtenirEnviamentMailItineracionsAutomatiques(null, descError + ". Detall de l'error: " + retorn.get("descRetorn").toString() + "\n\n" + docTraIncoacio.toString());
								continuar = false;
							}
						}
					} catch (Exception e) {
						String descError = "S'ha produït un error desconegut cridant a Temis pel Id. requeriment " + req.getIdRequeriment() + " durant la itineració automàtica amb ID " + iti.getIdItineracio();
						LogUtil.error(this, new Object[]{descError});
				    	LogUtil.error(this, new Object[]{e});

						modificarDadesItineracioAutomatica(iti, "E", "Itineració amb errors");
						modificaItineracionsLog(itineracioLog, Constants.ITINERACIO_AUTO_CODI_ERROR_DESCONEGUT, descError);
						itineracionsBO.obtenirEnviamentMailItineracionsAutomatiques(null, descError + " - " + e.getMessage() + "\n\n" + docTraIncoacio.toString());
						continuar = false;
					}
					
					// State I, with a null description, is written only when no call returned -1
					// and none threw.
					if (continuar) {
						modificarDadesItineracioAutomatica(iti, "I", null);
						LogUtil.error(this, new Object[]{"** NO ES ERROR: Totes les crides a Temis del procés d'itineració automàtica s'han realitzat OK. ID_ITINERACIO: " + iti.getIdItineracio()});
					}
				}
    		}
    	} catch (Exception e) {
			String descError = "S'ha produït un error desconegut durant el procés de la itineració automàtica.";
			LogUtil.error(this, new Object[]{docTraIncoacio.toString()});
	    	LogUtil.error(this, new Object[]{e});
			itineracionsBO.obtenirEnviamentMailItineracionsAutomatiques(null, descError + " - " + e.getMessage() + "\n\n" + docTraIncoacio.toString());
		}

    	LogUtil.error(this, new Object[]{"** NO ES ERROR: Fi realitzarProcesTraItineracioAutomatica"});
    }

    /**
     * Sets the state fields on the entity and then persists it. Exceptions propagate, so a failure
     * while recording an error inside a stage catch ends up in the caller's outer catch.
     */
    private void modificarDadesItineracioAutomatica(GrptbitineracionsAutomatiques iti, String idEstatItineracio, String descItineracio) throws Exception {
    	iti.setIdEstatItineracio(idEstatItineracio);
		iti.setDescItineracio(descItineracio);
		itineracionsBO.modificarDadesItineracioAutomatica(iti);
	}

    /**
     * Expects a non-null log. It copies the error code and text onto the log and persists it
     * through itineracionsBO.
     */
    private void modificaItineracionsLog(GrptbitineracionsLogs itineracioLog, Integer codiError, String descError) throws Exception {
		itineracioLog.setCodiError(codiError);
    	itineracioLog.setDescError(descError);
    	itineracionsBO.modificaItineracionsLog(itineracioLog);
	}
	
	/**
	 * Both Temis ids are converted with toString, so both must be non-null.
	 * realitzarProcesItineracioReq sets a code on every return path, so the log is updated even on
	 * success, with code 1. Any code other than 1 is also mailed.
	 */
	private void realitzarItineracioTemis(ItineracioRequeriments itineracioRequeriments) throws JusticiaBusinessException {
		String idTemisAntic = itineracioRequeriments.getIdRequerimentTemisAntic().toString();
		String idTemisNou = itineracioRequeriments.getGrptbrequeriments().getIdRequerimentTemis().toString();

		String descIdTemisItineracio = "\n\nError al itinerar el requeriment amb Id. Temis Antic ".concat(idTemisAntic).concat(" cap a Id. Temis Nou ").concat(idTemisNou);
		GrptbitineracionsLogs itineracioLog = itineracionsBO.obtenirItineracionsLog(itineracioRequeriments.getIdPeticioItineracio());
		HelperRetorn hr = realitzarProcesItineracioReq(itineracioRequeriments);
    	
		if (hr.getCodiControl() != null) {
	    	// When the log row is missing and the code is not 1, two mails go out: this one and
	    	// the one sent below.
	    	if (itineracioLog == null) {
	    		LogUtil.error(this, new Object[]{"No es troba el Log a BBDD: GrptbitineracionsLogs"});
	    		itineracionsBO.obtenirEnviamentMailItineracions(hr.getDescError().concat(descIdTemisItineracio));
	    	} else {
	    		itineracioLog.setCodiError(hr.getCodiControl());
	    		itineracioLog.setDescError(hr.getDescError());
		    	
	    		itineracionsBO.modificaItineracionsLog(itineracioLog);
	    	}
		}
		
    	if (hr.getCodiControl() == null || hr.getCodiControl() != 1) {
    		LogUtil.error(this, new Object[]{"S'ha produït l'error d'itineració: ".concat(hr.getCodiControl().toString()).concat(" - ").concat(hr.getDescError()).concat(descIdTemisItineracio)});
    		itineracionsBO.obtenirEnviamentMailItineracions(hr.getDescError().concat(descIdTemisItineracio));
    	}
	}

	/**
	 * Moves the existing documents first. Unless the step is skipped, it then creates a new
	 * document record, builds the report bytes, uploads them and sends the document for signature.
	 * A move failure returns ITINERACIO_ERROR_DOC_MOV, a failure in any later step returns
	 * ITINERACIO_ERROR_DOC_RESTA, and success returns 1. Steps that finished before a failure are
	 * not undone here.
	 */
	private HelperRetorn realitzarProcesItineracioReq(ItineracioRequeriments itineracioRequeriments) throws JusticiaBusinessException {
		HelperRetorn retornDoc = new HelperRetorn();
    	long tempsTotalInici = System.currentTimeMillis();
    	
    	// The report is built from the origin requirement, while the unit and state checks below
    	// read the GRP requirement.
    	Grptbrequeriments requeriment = itineracioRequeriments.getRequerimentOrigen();
    	boolean generarDocItineracio = true;
    	
    	// New documents are skipped only when the old unit equals the GRP requirement's unit and
    	// its state id is not one of the four listed. For example, with old unit "12", idUnitat 12
    	// and state "4", a document is generated; with state "7", only the move runs. A
    	// non-numeric old unit throws NumberFormatException, which is not caught as a business
    	// exception.
    	if (Integer.valueOf(itineracioRequeriments.getIdUnitatAntic()).intValue() == itineracioRequeriments.getRequerimentGRP().getIdUnitat()) {
	    	generarDocItineracio = "11".equals(itineracioRequeriments.getRequerimentGRP().getGrptbestatRequeriments().getIdEstatRequeriment())
	    			|| "4".equals(itineracioRequeriments.getRequerimentGRP().getGrptbestatRequeriments().getIdEstatRequeriment())
	    			|| "12".equals(itineracioRequeriments.getRequerimentGRP().getGrptbestatRequeriments().getIdEstatRequeriment())
	    			|| "6".equals(itineracioRequeriments.getRequerimentGRP().getGrptbestatRequeriments().getIdEstatRequeriment());
    	}

    	// The timer starts just before the first log line, so that line always shows about 0 ms.
    	// Later lines are cumulative from this point: with 200 ms spent moving and 300 ms building
    	// the report, the CrearReport line shows about 500 ms.
    	long tempsInici = System.currentTimeMillis();
	    LogUtil.error(this, new Object[]{"** NO ES ERROR: realitzarItineracioReq - Temps inici: " + (System.currentTimeMillis() - tempsInici) + " ms."});

	    try {
	    	itineracionsBO.docRealitzarItineracioReqMoureDocs(itineracioRequeriments);
	    } catch (JusticiaBusinessException e) {
	    	retornDoc.setCodiControl(Constants.ITINERACIO_ERROR_DOC_MOV);
	    	retornDoc.setDescError("Error a: docRealitzarItineracioReqMoureDocs amb idTemisAnti: "+ itineracioRequeriments.getIdRequerimentTemisAntic() + ". Error: " + e.getMessage());
			return retornDoc;
	    }
	    
	    LogUtil.error(this, new Object[]{"** NO ES ERROR: realitzarItineracioReq - Temps empleat MoureDocs: " + (System.currentTimeMillis() - tempsInici) + " ms."});
	    
	    if (generarDocItineracio) {
            try {
    	    	GrptbdocumentsTramits document = itineracionsBO.realitzarItineracioReqGenerarNouDoc(itineracioRequeriments);
    	    	        	    	
    	    	LogUtil.error(this, new Object[]{"** NO ES ERROR: realitzarProcesItineracioReq - Inici crear nou jasper report document d'ofici .."});
    			byte[] fitxer = itineracionsBO.crearReportItineracio(requeriment, itineracioRequeriments.getCodiUsuariTemis(), "Itineracio Temis", 
    					itineracioRequeriments.getCodiIdioma(), itineracioRequeriments.isIndOficiItineracioEsborrada(), itineracioRequeriments.getItineracioEsborrada());
    			LogUtil.error(this, new Object[]{"** NO ES ERROR: realitzarProcesItineracioReq - Fi crear nou jasper report document d'ofici."});
    	    	
    	    	LogUtil.error(this, new Object[]{"** NO ES ERROR: realitzarItineracioReq - Temps empleat CrearReport: " + (System.currentTimeMillis() - tempsInici) + " ms."});
    	    	// The upload needs both the document record created above and the generated bytes,
    	    	// so it must come after both.
    	    	itineracionsBO.realitzarItineracioReqPujarDocs(itineracioRequeriments, document, fitxer);
    	    	LogUtil.error(this, new Object[]{"** NO ES ERROR: realitzarItineracioReq - Temps empleat PujarDocs: " + (System.currentTimeMillis() - tempsInici) + " ms."});
    	    	
    	    	// The signature request goes out only after a successful upload, because the
    	    	// upload and this call share the same document record.
    	    	itineracionsBO.realitzarItineracioReqEnviarSignatura(itineracioRequeriments, document);
            } catch (JusticiaBusinessException e) {
        		retornDoc.setCodiControl(Constants.ITINERACIO_ERROR_DOC_RESTA);
            	retornDoc.setDescError("Error a: docRealitzarItineracioReqMoureDocs amb idTemisAnti: "+ itineracioRequeriments.getIdRequerimentTemisAntic() + ". Error: " + e.getMessage());
    			return retornDoc;
            }

	    	LogUtil.error(this, new Object[]{"** NO ES ERROR: realitzarItineracioReq - Temps empleat Enviar a Safata Signatura: " + (System.currentTimeMillis() - tempsInici) + " ms."});
    	}
	    
	    long tempsFi = System.currentTimeMillis();
		LogUtil.error(this, new Object[]{"** NO ES ERROR: realitzarItineracioReq - Temps empleat: " + (tempsFi - tempsInici) + " ms."});
		
    	retornDoc.setCodiControl(1);
		long tempsTotalFi = System.currentTimeMillis();
		LogUtil.error(this, new Object[]{"** NO ES ERROR: realitzarProcesItineracioReq - Temps Total proces empleat: " + (tempsTotalFi - tempsTotalInici) + " ms."});

    	return retornDoc;
	}

	private void realitzarProcesQuadrament(Integer idQuadrament) {
		// This load sits outside the try, so if it fails there is no ERR state and no mail from
		// this method; the exception reaches onMessage's outer catch.
		GrptbquadramentAuditoria grptbquadramentAuditoria = quadreRequerimentsBO.obtenirQuadramentAuditoria(idQuadrament);
		
		// The state becomes VAL only after the file has been fetched and the source document
		// uploaded, and FIN only after validation, loading and the result upload. Any Exception in
		// between sets ERR instead.
		try {
			quadreRequerimentsBO.obtenirFitxerQuadrament(grptbquadramentAuditoria);
			quadreRequerimentsBO.docPujadaDocumentQuadre(grptbquadramentAuditoria);
			// Estat VAL indica en Validacio de formats i càrrega a BBDD
			quadreRequerimentsBO.modificarQuadramentAuditoria(grptbquadramentAuditoria, "VAL");
			
			quadreRequerimentsBO.validarICarregarQuadrament(grptbquadramentAuditoria);
			quadreRequerimentsBO.docPujadaResultatQuadre(grptbquadramentAuditoria);
			// Estat FIN indica el quadrament finalitzat
			quadreRequerimentsBO.modificarQuadramentAuditoria(grptbquadramentAuditoria, "FIN");
		} catch (Exception e) {
	    	LogUtil.error(this, new Object[]{e});
	    	// Estat ERR indica en caso de algun error
	    	quadreRequerimentsBO.modificarQuadramentAuditoria(grptbquadramentAuditoria, "ERR");
		} finally {
			// The mail is attempted in every case, including after ERR. A mail failure is only
			// printed, so the stored state stays as it was set.
			try {
				quadreRequerimentsBO.crearEnviamentMail(grptbquadramentAuditoria);
			} catch (JusticiaBusinessException e1) {
				LogUtil.printaException(e1);
			}
		}
	}

}
