/*
 * Holds the database, report, mail and web-service steps of two itineration flows. The automatic
 * flow starts from a TraIncoacioAutomatica XML document. It logs the raw XML and inserts an
 * itineration row in state "P", both under ids drawn from GRPSQ_ID. It then resolves the T2 organ
 * codes of the origin and destination units, lists the procedure's requirements in the origin unit
 * and calls the Temis service for each one with those codes. The document flow moves documents
 * from one requirement to another and inserts a letter row, whose returned id the upload and
 * signature steps need. Document steps turn database and report failures into
 * JusticiaBusinessException; the other methods let Spring's unchecked exceptions through.
 */
package cat.gencat.justicia.grp.bo;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.grp.model.co.ItineracioRequeriments;
import cat.gencat.justicia.grp.model.ext.GrptbdocumentsTramits;
import cat.gencat.justicia.grp.model.ext.GrptbestatRequeriments;
import cat.gencat.justicia.grp.model.ext.GrptbitineracionsAutomatiques;
import cat.gencat.justicia.grp.model.ext.GrptbitineracionsLogs;
import cat.gencat.justicia.grp.model.ext.Grptbrequeriments;
import cat.gencat.justicia.temis.ws.TemisItineracioWS;
import cat.gencat.justicia.tracom.xmlbeans.TraIncoacioAutomaticaDocument;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperRunManager;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;

public class ItineracionsBO {
	/**
	 * Built once over the given DataSource; every query, update and id allocation in this class
	 * goes through it.
	 */
	private final JdbcTemplate jdbcTemplate;
	private final MailSender mailSender;
	/**
	 * Template for outgoing mails; each send works on a copy, so subject and text set for one mail
	 * never leak into the shared template.
	 */
	private final SimpleMailMessage plantillaMail;
	private final TemisItineracioWS temisItineracioWS;

	public ItineracionsBO(DataSource dataSource, MailSender mailSender, SimpleMailMessage plantillaMail, TemisItineracioWS temisItineracioWS) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.mailSender = mailSender;
		this.plantillaMail = plantillaMail;
		this.temisItineracioWS = temisItineracioWS;
	}

	/**
	 * Stores only the new id and the document's XML text, so the error columns are not set here.
	 * The returned object carries just the id; code and description must be set on it before
	 * modificaItineracionsLog writes them.
	 */
	public GrptbitineracionsLogs altaItineracionsLogIncoacioAuto(TraIncoacioAutomaticaDocument docTraIncoacio) {
		GrptbitineracionsLogs itineracioLog = new GrptbitineracionsLogs();
		itineracioLog.setIdPeticioItineracio(nouId());
		jdbcTemplate.update("INSERT INTO GRPTBITINERACIONS_LOGS (ID_PETICIO_ITINERACIO, PETICIO) VALUES (?, ?)", itineracioLog.getIdPeticioItineracio(), docTraIncoacio.xmlText());
		return itineracioLog;
	}

	/**
	 * The state "P" goes straight into the SQL, while the returned object's idEstatItineracio
	 * stays null. A later modificarDadesItineracioAutomatica without setting a state therefore
	 * writes null over "P".
	 */
	public GrptbitineracionsAutomatiques altaEntradaDadesItineracioAutomatica(TraIncoacioAutomaticaDocument docTraIncoacio) {
		GrptbitineracionsAutomatiques iti = new GrptbitineracionsAutomatiques();
		iti.setIdItineracio(nouId());
		iti.setNumProcediment(docTraIncoacio.getTraIncoacioAutomatica().getNumProcediment());
		iti.setIdUnitatOrigen(docTraIncoacio.getTraIncoacioAutomatica().getIdUnitatOrigen());
		iti.setIdUnitatDesti(docTraIncoacio.getTraIncoacioAutomatica().getIdUnitatDesti());
		jdbcTemplate.update("INSERT INTO GRPTBITINERACIONS_AUTOMATIQUES (ID_ITINERACIO, NUM_PROCEDIMENT, ID_UNITAT_ORIGEN, ID_UNITAT_DESTI, ID_ESTAT_ITINERACIO) VALUES (?, ?, ?, ?, ?)",
				iti.getIdItineracio(), iti.getNumProcediment(), iti.getIdUnitatOrigen(), iti.getIdUnitatDesti(), "P");
		return iti;
	}

	/**
	 * Joins two aliases of GRPTBUNITATS and needs exactly one row, or queryForMap throws. If units
	 * 10 and 20 hold T10 and T20, the map is {CODI_ORGAN_ORIGEN=T10, CODI_ORGAN_DESTI=T20}. An
	 * origin unit with no row gives no result and an exception instead of an empty map.
	 */
	public Map<String, Object> obtenirParalelismesT2ItineracioAutomatica(GrptbitineracionsAutomatiques iti) {
		return jdbcTemplate.queryForMap("SELECT O.CODI_ORGAN_T2 AS CODI_ORGAN_ORIGEN, D.CODI_ORGAN_T2 AS CODI_ORGAN_DESTI FROM GRPTBUNITATS O, GRPTBUNITATS D WHERE O.ID_UNITAT = ? AND D.ID_UNITAT = ?",
				iti.getIdUnitatOrigen(), iti.getIdUnitatDesti());
	}

	public List<Grptbrequeriments> obtenirLlistaRequerimentsProcediment(GrptbitineracionsAutomatiques iti) {
		// BeanPropertyRowMapper only fills flat properties, so this subclass adds the nested state
		// object from ID_ESTAT_REQUERIMENT. The filter uses the itineration's origin unit, and no
		// match yields an empty list.
		return jdbcTemplate.query("SELECT * FROM GRPTBREQUERIMENTS WHERE NUM_PROCEDIMENT = ? AND ID_UNITAT = ?", new BeanPropertyRowMapper<Grptbrequeriments>(Grptbrequeriments.class) {
			@Override
			public Grptbrequeriments mapRow(ResultSet rs, int fila) throws SQLException {
				Grptbrequeriments requeriment = super.mapRow(rs, fila);
				requeriment.setGrptbestatRequeriments(new GrptbestatRequeriments());
				requeriment.getGrptbestatRequeriments().setIdEstatRequeriment(rs.getString("ID_ESTAT_REQUERIMENT"));
				return requeriment;
			}
		}, iti.getNumProcediment(), iti.getIdUnitatOrigen());
	}

	/**
	 * Reads the organ codes under the aliases set by obtenirParalelismesT2ItineracioAutomatica and
	 * returns the service's map unchanged.
	 */
	public HashMap<String, Object> realitzarCridaTemisItineracioAutomatica(Grptbrequeriments requeriment, GrptbitineracionsAutomatiques iti, Map<String, Object> paralelismes) {
		return temisItineracioWS.itinerarRequeriment(requeriment.getIdRequerimentTemis(), (String) paralelismes.get("CODI_ORGAN_ORIGEN"), (String) paralelismes.get("CODI_ORGAN_DESTI"));
	}

	/**
	 * The update count is ignored, so an id with no row changes nothing and raises no error.
	 */
	public void modificarDadesItineracioAutomatica(GrptbitineracionsAutomatiques iti) {
		jdbcTemplate.update("UPDATE GRPTBITINERACIONS_AUTOMATIQUES SET ID_ESTAT_ITINERACIO = ?, DESC_ITINERACIO = ? WHERE ID_ITINERACIO = ?", iti.getIdEstatItineracio(), iti.getDescItineracio(), iti.getIdItineracio());
	}

	public void modificaItineracionsLog(GrptbitineracionsLogs itineracioLog) {
		jdbcTemplate.update("UPDATE GRPTBITINERACIONS_LOGS SET CODI_ERROR = ?, DESC_ERROR = ? WHERE ID_PETICIO_ITINERACIO = ?", itineracioLog.getCodiError(), itineracioLog.getDescError(), itineracioLog.getIdPeticioItineracio());
	}

	public GrptbitineracionsLogs obtenirItineracionsLog(Long idPeticioItineracio) {
		// singleResult gives null when no log row has this id and throws if more than one does.
		return DataAccessUtils.singleResult(jdbcTemplate.query("SELECT * FROM GRPTBITINERACIONS_LOGS WHERE ID_PETICIO_ITINERACIO = ?", new BeanPropertyRowMapper<GrptbitineracionsLogs>(GrptbitineracionsLogs.class), idPeticioItineracio));
	}

	/**
	 * Points every document of the origin requirement at the destination requirement's id; an
	 * origin with no documents updates zero rows without error.
	 */
	public void docRealitzarItineracioReqMoureDocs(ItineracioRequeriments itineracioRequeriments) throws JusticiaBusinessException {
		modificarDocuments("UPDATE GRPTBDOCUMENTS_TRAMITS SET ID_REQUERIMENT = ? WHERE ID_REQUERIMENT = ?", itineracioRequeriments.getGrptbrequeriments().getIdRequeriment(), itineracioRequeriments.getRequerimentOrigen().getIdRequeriment());
	}

	/**
	 * The id is taken from the sequence before the insert, so the returned object can address the
	 * same row in realitzarItineracioReqPujarDocs and realitzarItineracioReqEnviarSignatura. The
	 * row starts in state "ESB" with no content.
	 */
	public GrptbdocumentsTramits realitzarItineracioReqGenerarNouDoc(ItineracioRequeriments itineracioRequeriments) throws JusticiaBusinessException {
		GrptbdocumentsTramits document = new GrptbdocumentsTramits();
		document.setIdDocument(nouId());
		modificarDocuments("INSERT INTO GRPTBDOCUMENTS_TRAMITS (ID_DOCUMENT, ID_REQUERIMENT, NOM, ID_ESTAT_DOCUMENT) VALUES (?, ?, ?, ?)", document.getIdDocument(), itineracioRequeriments.getGrptbrequeriments().getIdRequeriment(), "Ofici d'itineració", "ESB");
		return document;
	}

	/**
	 * The jrxml is compiled on every call and filled from a one-record empty data source, so all
	 * content comes from parameters. For requirement 101 with Temis id 101 and a null user, TEXT
	 * is "Requeriment GRP 101\nRequeriment Temis 101\nUsuari: null". The deleted-itineration text
	 * follows after a blank line only when the flag is true. A language code such as "ca" becomes
	 * a language-only locale.
	 */
	public byte[] crearReportItineracio(Grptbrequeriments requeriment, String codiUsuariTemis, String titol, String codiIdioma, boolean indOficiItineracioEsborrada, String itineracioEsborrada) throws JusticiaBusinessException {
		Map<String, Object> parametres = new HashMap<String, Object>();
		parametres.put("TITOL", titol);
		parametres.put("TEXT", "Requeriment GRP " + requeriment.getIdRequeriment() + "\nRequeriment Temis " + requeriment.getIdRequerimentTemis() + "\nUsuari: " + codiUsuariTemis
				+ (indOficiItineracioEsborrada ? "\n\n" + itineracioEsborrada : ""));
		parametres.put(JRParameter.REPORT_LOCALE, new Locale(codiIdioma));
		try {
			return JasperRunManager.runReportToPdf(JasperCompileManager.compileReport(getClass().getResourceAsStream("/reports/itineracio.jrxml")), parametres, new JREmptyDataSource());
		} catch (JRException e) {
			throw new JusticiaBusinessException(e);
		}
	}

	public void realitzarItineracioReqPujarDocs(ItineracioRequeriments itineracioRequeriments, GrptbdocumentsTramits document, byte[] fitxer) throws JusticiaBusinessException {
		modificarDocuments("UPDATE GRPTBDOCUMENTS_TRAMITS SET CONTINGUT = ? WHERE ID_DOCUMENT = ?", fitxer, document.getIdDocument());
	}

	public void realitzarItineracioReqEnviarSignatura(ItineracioRequeriments itineracioRequeriments, GrptbdocumentsTramits document) throws JusticiaBusinessException {
		modificarDocuments("UPDATE GRPTBDOCUMENTS_TRAMITS SET ID_ESTAT_DOCUMENT = ? WHERE ID_DOCUMENT = ?", "PSG", document.getIdDocument());
	}

	/**
	 * Turns Spring's unchecked DataAccessException into the checked business exception, so the
	 * document steps report failures through their throws clause.
	 */
	private void modificarDocuments(String sql, Object... valors) throws JusticiaBusinessException {
		try {
			jdbcTemplate.update(sql, valors);
		} catch (DataAccessException e) {
			throw new JusticiaBusinessException(e);
		}
	}

	/**
	 * Subject gets the code only when it is not null: code "8" gives "GRP - Error d'itineració 8".
	 * Send failures are not caught here.
	 */
	public void obtenirEnviamentMailItineracionsAutomatiques(String codi, String text) {
		SimpleMailMessage missatge = new SimpleMailMessage(plantillaMail);
		missatge.setSubject("GRP - Error d'itineració" + (codi == null ? "" : " " + codi));
		missatge.setText(text);
		mailSender.send(missatge);
	}

	public void obtenirEnviamentMailItineracions(String text) {
		obtenirEnviamentMailItineracionsAutomatiques(null, text);
	}

	private Long nouId() {
		return jdbcTemplate.queryForObject("SELECT NEXT VALUE FOR GRPSQ_ID", Long.class);
	}
}
