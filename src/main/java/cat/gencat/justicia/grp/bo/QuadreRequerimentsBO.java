package cat.gencat.justicia.grp.bo;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.grp.model.ext.GrptbquadramentAuditoria;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;

public class QuadreRequerimentsBO {
	private static final Pattern FORMAT_LINIA = Pattern.compile("(\\d+);(\\w+)");
	private final JdbcTemplate jdbcTemplate;
	private final MailSender mailSender;
	private final SimpleMailMessage plantillaMail;

	public QuadreRequerimentsBO(DataSource dataSource, MailSender mailSender, SimpleMailMessage plantillaMail) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.mailSender = mailSender;
		this.plantillaMail = plantillaMail;
	}

	public GrptbquadramentAuditoria obtenirQuadramentAuditoria(Integer idQuadrament) {
		return jdbcTemplate.queryForObject("SELECT * FROM GRPTBQUADRAMENT_AUDITORIA WHERE ID_QUADRAMENT = ?", new BeanPropertyRowMapper<GrptbquadramentAuditoria>(GrptbquadramentAuditoria.class), idQuadrament);
	}

	public void obtenirFitxerQuadrament(GrptbquadramentAuditoria quadrament) throws JusticiaBusinessException {
		try {
			quadrament.setFitxer(Files.readAllBytes(Paths.get(quadrament.getNomFitxer())));
		} catch (IOException e) {
			quadrament.setResultat("No s'ha pogut llegir el fitxer " + quadrament.getNomFitxer() + ": " + e);
			throw new JusticiaBusinessException(e);
		}
	}

	public void docPujadaDocumentQuadre(GrptbquadramentAuditoria quadrament) {
		altaDocument(quadrament.getNomFitxer(), quadrament.getFitxer());
	}

	public void docPujadaResultatQuadre(GrptbquadramentAuditoria quadrament) {
		altaDocument("Resultat " + quadrament.getNomFitxer(), quadrament.getResultat().getBytes(StandardCharsets.UTF_8));
	}

	private void altaDocument(String nom, byte[] contingut) {
		jdbcTemplate.update("INSERT INTO GRPTBDOCUMENTS_TRAMITS (ID_DOCUMENT, NOM, CONTINGUT) VALUES (NEXT VALUE FOR GRPSQ_ID, ?, ?)", nom, contingut);
	}

	public void modificarQuadramentAuditoria(GrptbquadramentAuditoria quadrament, String idEstat) {
		quadrament.setIdEstat(idEstat);
		jdbcTemplate.update("UPDATE GRPTBQUADRAMENT_AUDITORIA SET ID_ESTAT = ?, RESULTAT = ? WHERE ID_QUADRAMENT = ?", idEstat, quadrament.getResultat(), quadrament.getIdQuadrament());
	}

	public void validarICarregarQuadrament(GrptbquadramentAuditoria quadrament) throws JusticiaBusinessException {
		List<Object[]> linies = new ArrayList<Object[]>();
		String[] text = new String(quadrament.getFitxer(), StandardCharsets.UTF_8).split("\n");
		for (int i = 0; i < text.length; i++) {
			String linia = text[i].trim();
			Matcher matcher = FORMAT_LINIA.matcher(linia);
			if (matcher.matches()) {
				linies.add(new Object[]{quadrament.getIdQuadrament(), Long.valueOf(matcher.group(1)), matcher.group(2)});
			} else if (!linia.isEmpty()) {
				quadrament.setResultat("Format incorrecte a la línia " + (i + 1) + ": " + linia);
				throw new JusticiaBusinessException(quadrament.getResultat());
			}
		}
		jdbcTemplate.batchUpdate("INSERT INTO GRPTBQUADRAMENT_LINIES (ID_QUADRAMENT, ID_REQUERIMENT_TEMIS, ID_ESTAT_REQUERIMENT) VALUES (?, ?, ?)", linies);

		StringBuilder resultat = new StringBuilder("Requeriments carregats: " + linies.size());
		for (Map<String, Object> diferencia : jdbcTemplate.queryForList("SELECT L.ID_REQUERIMENT_TEMIS, L.ID_ESTAT_REQUERIMENT, R.ID_ESTAT_REQUERIMENT AS ESTAT_GRP FROM GRPTBQUADRAMENT_LINIES L"
				+ " LEFT JOIN GRPTBREQUERIMENTS R ON R.ID_REQUERIMENT_TEMIS = L.ID_REQUERIMENT_TEMIS WHERE L.ID_QUADRAMENT = ? AND (R.ID_REQUERIMENT IS NULL OR R.ID_ESTAT_REQUERIMENT <> L.ID_ESTAT_REQUERIMENT)", quadrament.getIdQuadrament())) {
			Object estatGRP = diferencia.get("ESTAT_GRP");
			resultat.append("\nRequeriment Temis ").append(diferencia.get("ID_REQUERIMENT_TEMIS")).append(": estat ").append(diferencia.get("ID_ESTAT_REQUERIMENT"))
					.append(" al fitxer, ").append(estatGRP == null ? "GRP no el té" : estatGRP + " a GRP");
		}
		quadrament.setResultat(resultat.toString());
	}

	public void crearEnviamentMail(GrptbquadramentAuditoria quadrament) throws JusticiaBusinessException {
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
