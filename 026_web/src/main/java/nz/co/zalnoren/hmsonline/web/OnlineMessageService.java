package nz.co.zalnoren.hmsonline.web;

import java.rmi.RemoteException;

import nz.co.zalnoren.hmsonline.web.bean.ZalnorenCommand;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class acts as the intermediate service receiving requests from the MSH and invoking
 * the appropriate commands to process them. It also receives responses from the commands and sends
 * them back to the MSH.
 * 
 */
public class OnlineMessageService {
	private static Log log = LogFactory.getLog(OnlineMessageService.class);

	private HttpParameters httpParameters;
	
	public OnlineMessageService() {
	}
	
	public OnlineMessageService(HttpParameters httpParameters) {
		super();
		this.httpParameters = httpParameters;
	}

	public ZalnorenMessage invoke(ZalnorenCommand zalnorenCommand, ZalnorenUser zalnorenUser,
			ZalnorenMessage zalnorenMessage) throws java.rmi.RemoteException {
		ZalnorenOnlineMessage request = new ZalnorenOnlineMessage();
		request.setZalnorenCommand(zalnorenCommand);
		request.setZalnorenUser(zalnorenUser);
		request.setZalnorenMessage(zalnorenMessage);
		zalnorenCommand.getCommand();
		
		
		return hardcodedMessage(zalnorenMessage);
	}

	private ZalnorenMessage hardcodedMessage(ZalnorenMessage request) {
		ZalnorenMessage messageElem = new ZalnorenMessage();
		Sender sender = new Sender();
		sender.setEDIAccount("HEALTHPAC");
		messageElem.setSender(sender);
		messageElem.setRecipient("testrecipient");
		Response responseElement = new Response();
		responseElement.setMessageID("blahblah");
		responseElement.setResponseCode("200");
		messageElem.setResponse(responseElement);
		messageElem.setMessageBody("connection opened");
		return messageElem;
	}
	
	
	/**
	 * Creates the command for the request and executes it.
	 * @param request
	 * @return the response
	 * @throws RemoteException
	 */
	public static ZalnorenOnlineMessage invoke2(ZalnorenOnlineMessage request) throws RemoteException {
		ZalnorenOnlineMessage response = null;
		try {
			final long start = System.currentTimeMillis();
			CommandFactory commandFactory = CommandFactory.newInstance();
			final Command command = commandFactory.createCommand(request);
			response = command.execute(request);
			final long end = System.currentTimeMillis();
			log.info("OnlineMessageService.invoke2 duration:" + (end - start));
		}
		catch (CommandException ex)
		{
			throw new RemoteException("Command is not valid", ex);
		}
		
		
		return response;
	}


}
