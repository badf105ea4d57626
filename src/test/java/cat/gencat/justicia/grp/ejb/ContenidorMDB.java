/*
 * Runs the message bean from the command line and supplies the helpers the tests reuse. The
 * arguments are: the first names the operation, the second the file holding the message body, and
 * any further ones are SQL scripts run before the message. The GreenMail server runs for the whole
 * call and is stopped in finally even when the bean throws.
 */
package cat.gencat.justicia.grp.ejb;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.jdbc.core.JdbcTemplate;

/** Stand-in for the EJB container (WebLogic): hands the bean one message, then prints the mails received. */
public class ContenidorMDB {

	public static void main(String[] args) throws Exception {
		// SMTP port from the mail.port system property, 3025 when unset.
		GreenMail servidorMail = new GreenMail(new ServerSetup(Integer.getInteger("mail.port", 3025), null, ServerSetup.PROTOCOL_SMTP));
		servidorMail.start();
		try {
			GRPMDBItineracioEJBBean bean = crearBean();
			JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource());
			// Scripts run before the message is sent, so fixture data is in place when the bean
			// reads it.
			for (int i = 2; i < args.length; i++) {
				jdbcTemplate.update("RUNSCRIPT FROM ?", args[i]);
			}

			byte[] fitxer = Files.readAllBytes(Paths.get(args[1]));
			// For TEMIS-WS-ITINERACIONS-GRP the file holds an XMLDecoder-encoded object sent as an
			// object message. Any other operation gets the file as trimmed UTF-8 text, so an id
			// file "1\n" sends "1".
			bean.onMessage(crearMissatge(args[0], "TEMIS-WS-ITINERACIONS-GRP".equals(args[0])
					? (Serializable) new XMLDecoder(new ByteArrayInputStream(fitxer)).readObject() : new String(fitxer, StandardCharsets.UTF_8).trim()));
			for (MimeMessage mail : servidorMail.getReceivedMessages()) {
				System.out.println("Mail: " + mail.getSubject() + "\n" + mail.getContent());
			}
		} finally {
			servidorMail.stop();
		}
	}

	/**
	 * Calls setMessageDrivenContext and then ejbCreate, the order an EJB container uses before any
	 * onMessage.
	 */
	static GRPMDBItineracioEJBBean crearBean() {
		GRPMDBItineracioEJBBean bean = new GRPMDBItineracioEJBBean();
		bean.setMessageDrivenContext(null);
		bean.ejbCreate();
		return bean;
	}

	/**
	 * ContextSingletonBeanFactoryLocator keeps one factory per resource location, so repeated
	 * calls return the dataSource bean of the same shared context.
	 */
	static DataSource dataSource() {
		return (DataSource) ContextSingletonBeanFactoryLocator.getInstance("classpath*:spring/negoci-beanRefContext.xml")
				.useBeanFactory("serviceLayer-context").getFactory().getBean("dataSource");
	}

	/**
	 * A String body becomes a text message and anything else an object message; the operation
	 * travels in the OPERACIO string property.
	 */
	static Message crearMissatge(String operacio, Serializable cos) throws JMSException {
		ActiveMQMessage missatge;
		if (cos instanceof String) {
			missatge = new ActiveMQTextMessage();
			((ActiveMQTextMessage) missatge).setText((String) cos);
		} else {
			missatge = new ActiveMQObjectMessage();
			((ActiveMQObjectMessage) missatge).setObject(cos);
		}
		missatge.setStringProperty("OPERACIO", operacio);
		return missatge;
	}
}
