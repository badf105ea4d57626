/*
 * Drives the message bean end to end through ContenidorMDB's helpers. Each of the four tests seeds
 * tables through JdbcTemplate, sends messages, then checks rows and the mails caught by a
 * GreenMail rule. The tests cover an unknown operation, the automatic itineration from XML, the
 * Temis itineration from a bean object and the reconciliation from a file, each in its own id
 * range.
 */
package cat.gencat.justicia.grp.ejb;

import static org.junit.Assert.assertEquals;

import cat.gencat.justicia.grp.model.co.ItineracioRequeriments;
import cat.gencat.justicia.grp.model.ext.GrptbestatRequeriments;
import cat.gencat.justicia.grp.model.ext.Grptbrequeriments;
import cat.gencat.justicia.grp.util.Constants;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class GRPMDBItineracioEJBBeanTest {
	@Rule
	public final GreenMailRule servidorMail = new GreenMailRule(ServerSetupTest.SMTP);
	/**
	 * JUnit makes a new instance per test method, so each test gets a freshly created bean.
	 */
	private final GRPMDBItineracioEJBBean bean = ContenidorMDB.crearBean();
	private final JdbcTemplate jdbcTemplate = new JdbcTemplate(ContenidorMDB.dataSource());

	@Test
	public void operacioDesconegudaNoEnviaMail() throws Exception {
		bean.onMessage(ContenidorMDB.crearMissatge("ALTRA-OPERACIO", "1"));
		assertEquals(0, mails());
	}

	/**
	 * Origin 10 and destination 20 both have unit rows. TRA-1 has two requirements in unit 10 and
	 * ends "I". TRA-2's requirement sits under unit 20, so the query from origin 10 finds none and
	 * it ends "F". TRA-3's only requirement has NULL in its second column and ends with the DADES
	 * code. TRA-4 comes from unit 30, which has no unit row, and ends with DESCONEGUT. Only the
	 * two error cases send mail.
	 */
	@Test
	public void itineracioAutomatica() throws Exception {
		jdbcTemplate.update("INSERT INTO GRPTBUNITATS VALUES (10, 'T10'), (20, 'T20')");
		jdbcTemplate.update("INSERT INTO GRPTBREQUERIMENTS VALUES (1, 501, 'TRA-1', 10, '3'), (2, 502, 'TRA-1', 10, '3'), (3, 503, 'TRA-2', 20, '3'), (4, NULL, 'TRA-3', 10, '3'), (5, 505, 'TRA-4', 30, '3')");
		assertEquals("I ", itinerar("TRA-1", 10));
		assertEquals("F ", itinerar("TRA-2", 10));
		assertEquals(0, mails());
		assertEquals("E " + Constants.ITINERACIO_AUTO_CODI_ERROR_DADES, itinerar("TRA-3", 10));
		assertEquals("E " + Constants.ITINERACIO_AUTO_CODI_ERROR_DESCONEGUT, itinerar("TRA-4", 30));
		assertEquals(2, mails());
	}

	/**
	 * Logs 601, 603 and 605 are seeded because itinerarTemis keys on the old id plus 500. 101 to
	 * 102 in state "4" leaves 102 with two documents, the moved 9001 plus one signed report. 103
	 * to 104 in state "3" only moves 9003, so nothing is signed. The move to 999, which has no
	 * requirement row, logs DOC_MOV and sends one mail.
	 */
	@Test
	public void itineracioTemis() throws Exception {
		jdbcTemplate.update("INSERT INTO GRPTBREQUERIMENTS (ID_REQUERIMENT) VALUES (101), (102), (103), (104), (105)");
		jdbcTemplate.update("INSERT INTO GRPTBDOCUMENTS_TRAMITS (ID_DOCUMENT, ID_REQUERIMENT) VALUES (9001, 101), (9003, 103), (9005, 105)");
		jdbcTemplate.update("INSERT INTO GRPTBITINERACIONS_LOGS (ID_PETICIO_ITINERACIO) VALUES (601), (603), (605)");
		assertEquals(Integer.valueOf(1), itinerarTemis(101, 102, "4"));
		assertEquals("2 1", documents(102));
		assertEquals(Integer.valueOf(1), itinerarTemis(103, 104, "3"));
		assertEquals("1 0", documents(104));
		assertEquals(0, mails());
		assertEquals(Constants.ITINERACIO_ERROR_DOC_MOV, itinerarTemis(105, 999, "4"));
		assertEquals(1, mails());
	}

	@Test
	public void quadrament() throws Exception {
		jdbcTemplate.update("INSERT INTO GRPTBREQUERIMENTS (ID_REQUERIMENT, ID_REQUERIMENT_TEMIS, ID_ESTAT_REQUERIMENT) VALUES (201, 8001, '3'), (202, 8002, '1')");
		assertEquals("Estat: FIN\nRequeriments carregats: 3\nRequeriment Temis 8002: estat 5 al fitxer, 1 a GRP\nRequeriment Temis 8999: estat 1 al fitxer, GRP no el té",
				quadrar(1, "8001;3\n8002;5\n\n8999;1\n"));
		assertEquals(Integer.valueOf(2), jdbcTemplate.queryForObject("SELECT COUNT(*) FROM GRPTBDOCUMENTS_TRAMITS WHERE NOM LIKE '%quadrament1%'", Integer.class));
		assertEquals("Estat: ERR\nFormat incorrecte a la línia 2: 8002-5", quadrar(2, "8001;3\n8002-5\n"));
	}

	/**
	 * Counts only mails received since the rule started the server for this test.
	 */
	private int mails() {
		return servidorMail.getReceivedMessages().length;
	}

	private String itinerar(String numProcediment, int idUnitatOrigen) throws Exception {
		// Destination is fixed at 20. The readback joins the itineration row with the log whose
		// XML contains ">TRA-1<" for procedure TRA-1. The tables have no join key, so the LIKE
		// alone picks the matching log.
		bean.onMessage(ContenidorMDB.crearMissatge("TRA-ITINERACIONS-GRP", "<TraIncoacioAutomatica xmlns=\"http://justicia.gencat.cat/tracom/xmlbeans\"><numProcediment>" + numProcediment
				+ "</numProcediment><idUnitatOrigen>" + idUnitatOrigen + "</idUnitatOrigen><idUnitatDesti>20</idUnitatDesti></TraIncoacioAutomatica>"));
		return jdbcTemplate.queryForObject("SELECT CONCAT(ID_ESTAT_ITINERACIO, ' ', CODI_ERROR) FROM GRPTBITINERACIONS_AUTOMATIQUES, GRPTBITINERACIONS_LOGS WHERE NUM_PROCEDIMENT = ? AND PETICIO LIKE ?",
				String.class, numProcediment, "%>" + numProcediment + "<%");
	}

	/**
	 * The origin object is reused as requerimentGRP, the destination has a null state, and the
	 * result is CODI_ERROR of the pre-seeded log row.
	 */
	private Integer itinerarTemis(long idRequerimentAntic, long idRequerimentNou, String idEstatRequerimentGRP) throws Exception {
		ItineracioRequeriments itineracio = new ItineracioRequeriments();
		itineracio.setIdPeticioItineracio(idRequerimentAntic + 500);
		itineracio.setIdRequerimentTemisAntic(idRequerimentAntic);
		itineracio.setIdUnitatAntic("30");
		itineracio.setCodiIdioma("ca");
		itineracio.setRequerimentOrigen(requeriment(idRequerimentAntic, idEstatRequerimentGRP));
		itineracio.setRequerimentGRP(itineracio.getRequerimentOrigen());
		itineracio.setGrptbrequeriments(requeriment(idRequerimentNou, null));
		bean.onMessage(ContenidorMDB.crearMissatge("TEMIS-WS-ITINERACIONS-GRP", itineracio));
		return jdbcTemplate.queryForObject("SELECT CODI_ERROR FROM GRPTBITINERACIONS_LOGS WHERE ID_PETICIO_ITINERACIO = ?", Integer.class, idRequerimentAntic + 500);
	}

	/**
	 * GRP and Temis ids are set equal and the unit is fixed at 30.
	 */
	private Grptbrequeriments requeriment(long idRequeriment, String idEstatRequeriment) {
		Grptbrequeriments requeriment = new Grptbrequeriments();
		requeriment.setIdRequeriment(idRequeriment);
		requeriment.setIdRequerimentTemis(idRequeriment);
		requeriment.setIdUnitat(30);
		requeriment.setGrptbestatRequeriments(new GrptbestatRequeriments());
		requeriment.getGrptbestatRequeriments().setIdEstatRequeriment(idEstatRequeriment);
		return requeriment;
	}

	private String documents(long idRequeriment) {
		// Returns "total signed", where signed needs state PSG and content starting with a fixed
		// four-byte prefix.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) || ' ' || COUNT(CASE WHEN ID_ESTAT_DOCUMENT = 'PSG' AND SUBSTRING(CONTINGUT, 1, 4) = X'25504446' THEN 1 END) FROM GRPTBDOCUMENTS_TRAMITS WHERE ID_REQUERIMENT = ?",
				String.class, idRequeriment);
	}

	/**
	 * The temp file name starts with "quadrament" plus the id, which the LIKE in the quadrament
	 * test matches. Mailboxes are purged first so index 0 is this run's mail, and "\r" is stripped
	 * because mail bodies travel with CRLF line ends.
	 */
	private String quadrar(int idQuadrament, String contingut) throws Exception {
		File fitxer = File.createTempFile("quadrament" + idQuadrament, ".txt");
		fitxer.deleteOnExit();
		Files.write(fitxer.toPath(), contingut.getBytes("UTF-8"));
		jdbcTemplate.update("INSERT INTO GRPTBQUADRAMENT_AUDITORIA (ID_QUADRAMENT, NOM_FITXER) VALUES (?, ?)", idQuadrament, fitxer.getPath());
		servidorMail.purgeEmailFromAllMailboxes();
		bean.onMessage(ContenidorMDB.crearMissatge("GRP-QUADRAMENT-GRP", String.valueOf(idQuadrament)));
		return ((String) servidorMail.getReceivedMessages()[0].getContent()).replace("\r", "");
	}
}
