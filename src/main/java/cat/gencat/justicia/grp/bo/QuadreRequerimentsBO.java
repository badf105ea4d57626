/*
 * Reconciles requirement states listed in a text file against GRPTBREQUERIMENTS and reports the
 * outcome. The steps share one GrptbquadramentAuditoria. obtenirFitxerQuadrament must fill its
 * bytes before validarICarregarQuadrament parses them. The summary that validarICarregarQuadrament
 * puts in resultat is then saved as a document, written with the state and mailed. Both error
 * paths set resultat before throwing, so the same store, update and mail steps can still report
 * the failure.
 */
package cat.gencat.justicia.grp.bo;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.grp.model.ext.GrptbquadramentAuditoria;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;

public class QuadreRequerimentsBO {
	private final JdbcTemplate jdbcTemplate;
	private final MailSender mailSender;
	private final SimpleMailMessage plantillaMail;

	public QuadreRequerimentsBO(DataSource dataSource, MailSender mailSender, SimpleMailMessage plantillaMail) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.mailSender = mailSender;
		this.plantillaMail = plantillaMail;
	}

	public GrptbquadramentAuditoria obtenirQuadramentAuditoria(Integer idQuadrament) {
		// queryForObject throws when no row has this id. Columns map to properties by name, for
		// example NOM_FITXER to nomFitxer.
		return jdbcTemplate.queryForObject("SELECT * FROM GRPTBQUADRAMENT_AUDITORIA WHERE ID_QUADRAMENT = ?", new BeanPropertyRowMapper<GrptbquadramentAuditoria>(GrptbquadramentAuditoria.class), idQuadrament);
	}

	public void obtenirFitxerQuadrament(GrptbquadramentAuditoria quadrament) throws JusticiaBusinessException {
		// NOM_FITXER is used as a file system path; a relative one resolves against the working
		// directory.
		try {
			quadrament.setFitxer(Files.readAllBytes(Paths.get(quadrament.getNomFitxer())));
		} catch (IOException e) {
			quadrament.setResultat("Error llegint el fitxer: " + e);
			throw new JusticiaBusinessException(e);
		}
	}

	public void docPujadaDocumentQuadre(GrptbquadramentAuditoria quadrament) {
		altaDocument(quadrament.getNomFitxer(), quadrament.getFitxer());
	}

	public void docPujadaResultatQuadre(GrptbquadramentAuditoria quadrament) {
		// Stored under the data file's name prefixed with "Resultat ", so a run leaves two
		// documents whose names both contain the file name.
		altaDocument("Resultat " + quadrament.getNomFitxer(), quadrament.getResultat().getBytes(StandardCharsets.UTF_8));
	}

	private void altaDocument(String nom, byte[] contingut) {
		// The id comes from the sequence inside the insert, and the row is linked to no
		// requirement.
		jdbcTemplate.update("INSERT INTO GRPTBDOCUMENTS_TRAMITS (ID_DOCUMENT, NOM, CONTINGUT) VALUES (NEXT VALUE FOR GRPSQ_ID, ?, ?)", nom, contingut);
	}

	public void modificarQuadramentAuditoria(GrptbquadramentAuditoria quadrament, String idEstat) {
		// Also sets the state on the object, so a following crearEnviamentMail shows it in the
		// body.
		quadrament.setIdEstat(idEstat);
		jdbcTemplate.update("UPDATE GRPTBQUADRAMENT_AUDITORIA SET ID_ESTAT = ?, RESULTAT = ? WHERE ID_QUADRAMENT = ?", idEstat, quadrament.getResultat(), quadrament.getIdQuadrament());
	}

	/**
	 * Lines are split on "\n" and trimmed, which also drops a trailing "\r". Blank lines are
	 * skipped. Any other line not of the form digits;word stops the run with a 1-based line number
	 * before anything is inserted. A digit run too long for a long throws NumberFormatException,
	 * which is not wrapped. For "8001;3\n8002;5\n\n8999;1\n", with GRP holding 8001 in state 3 and
	 * 8002 in state 1, three lines load. The summary then lists 8002 as "estat 5 al fitxer, 1 a
	 * GRP" and 8999 as "GRP no el té". Only the first state row returned for a Temis id is
	 * compared.
	 */
	public void validarICarregarQuadrament(GrptbquadramentAuditoria quadrament) throws JusticiaBusinessException {
		List<Object[]> linies = new ArrayList<Object[]>();
		String[] text = new String(quadrament.getFitxer(), StandardCharsets.UTF_8).split("\n");
		for (int i = 0; i < text.length; i++) {
			String linia = text[i].trim();
			if (linia.matches("\\d+;\\w+")) {
				String[] camps = linia.split(";");
				linies.add(new Object[]{quadrament.getIdQuadrament(), Long.valueOf(camps[0]), camps[1]});
			} else if (!linia.isEmpty()) {
				quadrament.setResultat("Format incorrecte a la línia " + (i + 1) + ": " + linia);
				throw new JusticiaBusinessException(quadrament.getResultat());
			}
		}
		jdbcTemplate.batchUpdate("INSERT INTO GRPTBQUADRAMENT_LINIES (ID_QUADRAMENT, ID_REQUERIMENT_TEMIS, ID_ESTAT_REQUERIMENT) VALUES (?, ?, ?)", linies);

		StringBuilder resultat = new StringBuilder("Requeriments carregats: " + linies.size());
		for (Object[] linia : linies) {
			List<String> estatsGRP = jdbcTemplate.queryForList("SELECT ID_ESTAT_REQUERIMENT FROM GRPTBREQUERIMENTS WHERE ID_REQUERIMENT_TEMIS = ?", String.class, linia[1]);
			if (estatsGRP.isEmpty() || !linia[2].equals(estatsGRP.get(0))) {
				resultat.append("\nRequeriment Temis ").append(linia[1]).append(": estat ").append(linia[2]).append(" al fitxer, ").append(estatsGRP.isEmpty() ? "GRP no el té" : estatsGRP.get(0) + " a GRP");
			}
		}
		quadrament.setResultat(resultat.toString());
	}

	public void crearEnviamentMail(GrptbquadramentAuditoria quadrament) throws JusticiaBusinessException {
		// Send failures are wrapped in the checked business exception, unlike the itineration
		// mails.
		SimpleMailMessage missatge = new SimpleMailMessage(plantillaMail);
		missatge.setSubject("GRP - Quadrament de requeriments " + quadrament.getIdQuadrament());
		missatge.setText("Estat: " + quadrament.getIdEstat() + "\n" + quadrament.getResultat());
		try {
			mailSender.send(missatge);
		} catch (MailException e) {
			throw new JusticiaBusinessException(e);
		}
	}
}
