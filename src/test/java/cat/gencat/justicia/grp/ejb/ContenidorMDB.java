package cat.gencat.justicia.grp.ejb;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Does the part of the EJB container (WebLogic), which can't be had here: creates the bean, hands it one JMS message
 * built with ActiveMQ's message classes, and prints the mails that GreenMail receives.
 * Arguments: OPERACIO, the message file (XMLDecoder for TEMIS-WS-ITINERACIONS-GRP, else text), then any SQL files.
 */
public class ContenidorMDB {

	public static void main(String[] args) throws Exception {
		GreenMail servidorMail = new GreenMail(new ServerSetup(Integer.getInteger("mail.port", 3025), null, ServerSetup.PROTOCOL_SMTP));
		servidorMail.start();
		try {
			GRPMDBItineracioEJBBean bean = crearBean();
			ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
			for (int i = 2; i < args.length; i++) {
				populator.addScript(new FileSystemResource(args[i]));
			}
			DatabasePopulatorUtils.execute(populator, dataSource());

			Serializable cos;
			if ("TEMIS-WS-ITINERACIONS-GRP".equals(args[0])) {
				XMLDecoder decoder = new XMLDecoder(new FileInputStream(args[1]));
				cos = (Serializable) decoder.readObject();
				decoder.close();
			} else {
				cos = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8).trim();
			}
			bean.onMessage(crearMissatge(args[0], cos));

			for (MimeMessage mail : servidorMail.getReceivedMessages()) {
				System.out.println("Mail: " + mail.getSubject() + "\n" + mail.getContent());
			}
		} finally {
			servidorMail.stop();
		}
	}

	static GRPMDBItineracioEJBBean crearBean() {
		GRPMDBItineracioEJBBean bean = new GRPMDBItineracioEJBBean();
		bean.setMessageDrivenContext(null);
		bean.ejbCreate();
		return bean;
	}

	static DataSource dataSource() {
		return (DataSource) ContextSingletonBeanFactoryLocator.getInstance("classpath*:spring/negoci-beanRefContext.xml")
				.useBeanFactory("serviceLayer-context").getFactory().getBean("dataSource");
	}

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
