/*
 * Decides who holds each shared token in the session. Clients send text commands on a private
 * stream: create, request, release, give, master, nomaster and status. The service keeps a table
 * of token records keyed by name, an ordered list of master user IDs, and a queue of tokens that
 * have no owner to fall back to. Replies go out on a public stream: grants are broadcast to
 * everyone, while denials, releases, status lists and mode queries go to one user. init must run
 * first, because it opens the streams and creates the publisher that every send uses, and session
 * join and leave events feed the same state.
 */
package com.zenvotro.sessionserver;

import com.zenvotro.concepts.User;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.Token;
import com.zenvotro.sharedlet.TokenListener;
import com.zenvotro.sharedlet.TokenService;
import com.zenvotro.sharedlet.framework.TokenImpl;
import com.zenvotro.util.misc.LogManager;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Server side token service
 *
 */
public class ServerTokenService implements TokenService, SessionListener, GMS_MessageListener 
{
	/**
	 * Base name only; the "/private" and "/public" suffixes give the two stream names, and each
	 * stream is looked up before being created so the service attaches to one that already exists.
	 */
	private static final String SHAREDLET_TOKEN_MIME = "application/x-sharedletservice-token";   

	//Service Reference
	private Context                  context;
	private SessionManager           sessionManager;
	private CommunicationService     communicationService;
	
	// My two streams
	private GMS_Stream               privateStream;	
	private GMS_StreamSubscriber     privateSubscriber;
	
	private GMS_Stream               publicStream;	
	private GMS_StreamPublisher      publisher;

    /**
     * Maps token name to TokenInfo, and its lock guards ownership changes. An empty
     * m_currentOwnerID means the token is free, and an empty m_lastMasterOwnerID means there is no
     * master to hand it back to.
     */
    private Hashtable						tokenInfos       = new Hashtable();
	/**
	 * Kept in registration order, because removeMaster picks element 0 as the new fallback master.
	 */
	private Vector							masters = new Vector();
	/**
	 * Tokens whose owner left while no master was known; the next registerMaster drains this
	 * queue.
	 */
	private Vector                          lostTokens       = new Vector();	

	public void init() 
	{
	 	// If either lookup or stream call fails, the error is only logged and the fields after
	 	// that point stay unset.
	 	context = ContextManager.getInitialContext();
	 	try
	 	{
	 		this.sessionManager =
	 			(SessionManager) context.lookup("services/SessionManager");
	 	   	this.sessionManager.addSessionListener(this);	 		
		
	 	   	// Open my two streams to the server
	 	   	this.communicationService = (CommunicationService)
				context.lookup("services/CommunicationService");
			
			privateStream = communicationService.findStream(SHAREDLET_TOKEN_MIME+"/private");
			
			if (privateStream==null)
				privateStream = communicationService.createStream(SHAREDLET_TOKEN_MIME+"/private");

    		// Client commands arrive only on the private stream, which routes them to onMessage;
    		// the public stream gets only a publisher because the server only writes there.
    		privateSubscriber = privateStream.createSubscriber();
			privateSubscriber.setMessageListener(this);

    		publicStream = communicationService.findStream(SHAREDLET_TOKEN_MIME+"/public");
			
			if (publicStream==null)
				publicStream = communicationService.createStream(SHAREDLET_TOKEN_MIME+"/public");

    		publisher = publicStream.createPublisher();
	 				 		
	 	}
	 	catch(NamingException ne)
	 	{
	 		LogManager.err("TokenService","Unable to initialize.  Can't find prerequiste service.",ne);
	 	}
	 	catch(GXO_Exception gxo)
	 	{
	 		LogManager.err("TokenService","Unable to initialize stream",gxo);
	 	}	 	
	}

	/**
	/* Stubs
	*/
	public short getMode() {return 0;}
	public void requestToken(String tokenName) {}
	public void releaseToken(String tokenName) {}	
	public void giveToken(String userID, String tokenName) {} 
	public Token getToken(String tokenName){return null;}
	public boolean isOwned(String tokenName){return false;}
	public void createToken(String name) {}
	public void addTokenListener(TokenListener listener) {}
	public void removeTokenListener(TokenListener listener) {}
	public void shutdown() {}
	public void resume(){}
	public void suspend() {}

	public void userJoined(SessionEvent event) 
	{
		User user =(User)event.getSource();
		LogManager.log(7, "TokenService", "Querying new user " + user.getUserID()+" mode");
		// Sent to the joining user alone, with empty text.
		sendText("query-mode", user.getUserID().toString(), "");		
	}

	public void userLeft(SessionEvent event) 
	{
		User user =(User)event.getSource();
		// Passes false, so any token the departing user currently owns is reassigned or queued as
		// lost.
		removeMaster(user.getUserID().getID(),false);
	}

	/**
	/* Handles the commands sent by clients on the private stream
    */
	public void onMessage(GMS_Message gxoMsg)
	{
		try
		{
			String command = ((GMS_TextMessage)gxoMsg).getText();
			// Property "1" carries the token name and "id" the sender; a give also reads the
			// recipient from "2".
			String tokenName = (String)gxoMsg.getProperty("1");
			String userID = (String)gxoMsg.getProperty("id");

			TokenInfo info = null;
			
			if (command.equals("master"))
			{
				registerMaster(userID);
				LogManager.log(7,"TokenService","New master registered " + userID);
			}
			else if (command.equals("nomaster"))
			{
				removeMaster(userID,true);
				LogManager.log(7,"TokenService","Old master demoted " + userID);
			}
			else if (command.equals("request"))
			{
				// For example, if token T is owned by B, a non-master A asking for T is denied,
				// while a master A causes B to receive "release" and A to receive the grant.
				synchronized(tokenInfos)
				{
					info = (TokenInfo)(tokenInfos.get(tokenName));
					if (info != null)
					{
						// A repeated request from the owner is ignored, and no grant or denial is
						// sent.
						if (info.m_currentOwnerID.equals(userID))
						{
							LogManager.log("TokenService",userID+" asked for a token "+info+" he already owns");
							return;
						}

						// if we are a master then we administer the tokens
						// otherwise we only administer them if the token is free						
						boolean isMaster = false;
						
						synchronized(masters)
						{
							isMaster = masters.contains(userID);
						}

						if (isMaster)
						{
							// Since this request is from a master then we will just take the token
							// and give it to them. This is a feature of the token passing not a bug.
							LogManager.log(7,"TokenService","Master asked for token, release " + info);
							// releaseOwner clears the owner first, so grantToken sees an empty
							// previous owner and leaves m_lastMasterOwnerID unchanged.
							releaseOwner(info);
							grantToken(info,userID);
							LogManager.log(7,"TokenService","Granted master '"+userID+"' token: " + info);
						}	
						else
						{
							if (info.m_currentOwnerID.length() <= 0)
							{
								grantToken(info,userID);
								LogManager.log(7,"TokenService","No current owner, granting " + info);
							}
							else
							{
								LogManager.log(7,"TokenService","Denied request by '"+userID+"' for token " + info);
								denyToken(info,userID);
							}
						}					
					}
					else
					{
						LogManager.warn("TokenService","A client asked for a token that does not exist");							
						denyToken(info,userID);	
					}
				}
			}
			else if (command.equals("release"))
			{
				synchronized(tokenInfos)
				{
					info = (TokenInfo)(tokenInfos.get(tokenName));
					// Only the owner of an existing token releases it
					if (info == null || !info.m_currentOwnerID.equals(userID))
						return;
					LogManager.log(7,"TokenService",info.m_currentOwnerID+" releasing token. Last master="+info.m_lastMasterOwnerID);
					// The token goes back to the last master. If there is none, the owner becomes
					// empty and the token is free, with no message sent. For example, if U
					// releases and the last master is M, M is granted the token again and stays
					// last master, because grantToken sees M as a master owner.
					info.m_currentOwnerID = info.m_lastMasterOwnerID;

					if (info.m_currentOwnerID.length() > 0)
						grantToken(info,info.m_currentOwnerID);
				}
					
			}
			else if (command.equals("create"))
			{
				handleCreate(tokenName,userID);
			}		
			else if (command.equals("give"))
			{
				// In the call below, the recipient is the new owner and the sender is the old
				// owner.
				String recipient = (String)gxoMsg.getProperty("2");								

				synchronized(tokenInfos)
				{
					info = (TokenInfo)(tokenInfos.get(tokenName));
					if (info==null)
					{
						LogManager.err("TokenService","Attempted to give away non existent token: "+tokenName+" by "+recipient);
					}
					else
					{
						handleGive(info,recipient,userID);
					}
				}
			}					
			else if (command.equals("status"))
			{
				sendStatus(userID);
			}			
		}
		catch(GXO_Exception gxo)
		{
			LogManager.err("TokenService","Error reading command: "+gxoMsg,gxo);	
		}
	}

	/**
	/* Unused
	*/
	public void onRequest(GMS_Message request, GMS_MessageReplyer replyer) {}
	
	/**
	/* A client asked for the status of all current tokens
	*/
	private void sendStatus(String userID)
	{
		synchronized(tokenInfos)
		{
			// Collects the token objects themselves into one Vector, built and sent while
			// tokenInfos is locked so the list matches a single moment.
			Vector tokens = new Vector(tokenInfos.size());
			Enumeration e = tokenInfos.elements();
			
			while(e.hasMoreElements())
			{
				TokenInfo info = (TokenInfo)e.nextElement();
				tokens.addElement(info.m_token);
			}
			
			sendObject("status",userID,tokens);
		}	
	}

	/**
	/* Add a master
	// Determine if this is a new master or not
	*/
	private void registerMaster(String userID)
	{
		synchronized(masters)
		{
			// A duplicate registration is ignored and does not reclaim lost tokens.
			if (!masters.contains(userID))
			{
				masters.addElement(userID);

				// A new master has registered. Check to see if we have any lost
				// tokens to restore
				while(lostTokens.size() > 0)
				{
					// Lost tokens are handed out oldest first, all to this first new master, which
					// also becomes each token's fallback master.
					TokenInfo info = (TokenInfo)lostTokens.elementAt(0);
					lostTokens.removeElementAt(0);

					info.m_lastMasterOwnerID = userID;			
					LogManager.log("TokenService","Granting new master "+userID+" lost token: "+info);
					grantToken(info,userID);
				}				
			}
		}		
	}

	/**
	/* Remove a master. If permanently is true then this user was only
	/* demoted and keeps the tokens it currently owns. If permanently is false
	/* then this user has left the session, so tokens it owns go back to the
	/* last master or are kept as lost until a new master arrives.
	/* We keep a seperate vector to track masters so that the selections of masters
	/* happens in a predictable manner.
	*/
	private void removeMaster(String userID, boolean permanently)
	{
		boolean removed = false;
		
 		// First we find the user and remove them from the master list
		synchronized(masters)
		{
			// This is true only if the user was registered as a master, and the removal happens
			// before any grant below. As a result, grantToken no longer counts the departing user
			// as a master and cannot record them as last master.
			removed = masters.removeElement(userID);
		}

		// Now we find any reference of this user from the token pool
		Enumeration e = tokenInfos.elements();
		while(e.hasMoreElements())
		{
			TokenInfo info = (TokenInfo)e.nextElement();
			synchronized(tokenInfos)
			{
				// If the user could be removed it means this was a master. We then
				// check to see if this master was the last master to own the token. If
				// this is the case then we set the master to the first master in
				// the list
				if (removed && info.m_lastMasterOwnerID.equals(userID))
				{
					// get the first member of the masters vector
					synchronized(masters)
					{
						// For example, with masters [A, B] and a token whose last master is A, A
						// leaving makes B the fallback; with no masters left, the fallback becomes
						// empty.
						if (masters.size() > 0)
							info.m_lastMasterOwnerID = (String)masters.elementAt(0);
						else
							info.m_lastMasterOwnerID = "";
					}
				}

				// Only a user who left loses the tokens it currently owns
				if (permanently || (!info.m_currentOwnerID.equals(userID)))
					continue;
					
				// Now, since the current owner is the one who departed we have to
				// revert to the preemption master or we have to leave the token go free
				if (info.m_lastMasterOwnerID.length() > 0)
				{ 
					// The departing user is still m_currentOwnerID when grantToken runs, but as
					// they are no longer a master, m_lastMasterOwnerID keeps its value.
					grantToken(info,info.m_lastMasterOwnerID);
					LogManager.log(7,"TokenService","User "+userID+" left. Token "+info+" is granted to last master "+info.m_lastMasterOwnerID);
				}					
				else
				{
					// The queued record keeps the departed user as m_currentOwnerID until
					// registerMaster grants it.
					lostTokens.addElement(info);
					LogManager.log(7,"TokenService","Token "+info+" is now lost until new master arrives");
				}					
			}
		}
	}
		
	/**
	/* Handle token ownership transfer.
	/* Masters can give to anyone. Slaves can give to masters.
	/*
	/* User param is always the current owner slave or master
	*/
	private void handleGive(TokenInfo info, String newOwner, String oldOwner)
	{
		// Masters can give anyone tokens
		if (masters.contains(oldOwner))
		{
			// A master may give a token it does not hold, to any user.
			grantToken(info,newOwner);
			return;
		}

		// Clients can give to masters if they currently hold it
		if ((info.m_currentOwnerID.equals(oldOwner)) && (masters.contains(newOwner)))
		{
			// For example, non-master C holding the token may give it to master M, but a give from
			// C to non-master D falls through to a denial sent to C.
			grantToken(info,newOwner);
			return;
		}

		// A give was denied
		LogManager.log(8,"TokenService","Denied token "+info+" to "+oldOwner);
		denyToken(info,oldOwner);		
	}
	
	/**
	/* Create a token. This is always denied if not called by a master.
	/* The creating master becomes the owner of the new token.
	*/
	private void handleCreate(String tokenName, String  userID)
	{
		// If not a master then deny create
		synchronized(masters)
		{
			if (!masters.contains(userID))
			{
				LogManager.err("TokenService","A non registered master '"+userID+"' tried to create token "+tokenName);
				// The denial text carries the requested token name.
				sendText("denied",userID,tokenName);
				return;
			}
		}

		// Verify that this object does not already exist
		TokenInfo info = (TokenInfo)(tokenInfos.get(tokenName));
		// A name that already exists is only logged, and the creator gets no reply.
		if (info == null)
		{
			// Create a new token, set it's owner and owner
			// preeption to be the same
			info = new TokenInfo();
			info.m_token = new TokenImpl(tokenName);
			info.m_currentOwnerID = "";
			// With the owner empty, grantToken does not overwrite this, so the creator is both
			// owner and fallback master.
			info.m_lastMasterOwnerID = userID;

			synchronized(tokenInfos)
			{
				tokenInfos.put(tokenName,info);
			}
			
			grantToken(info,userID);
			LogManager.log(7,"TokenService","Created token "+info+" and given to "+userID);
		}
		else
		{
			LogManager.log(7,"TokenService",userID+" attempted to create token "+info+" but token already exists");
		}
	}

	/**
	/* Send the token to the specified user
	*/
	private void grantToken(TokenInfo info, String userID)
	{
		((TokenImpl)(info.m_token)).incrementID();
		
		// Before this check the token ID has been incremented, so each grant carries a new ID. If
		// the outgoing owner is a master, it becomes the fallback. For example, when master M owns
		// the token and it is granted to U, last master becomes M and owner becomes U.
		if (masters.contains(info.m_currentOwnerID))
			info.m_lastMasterOwnerID = info.m_currentOwnerID;
			
		info.m_currentOwnerID = userID;
		// Owner state is updated before sending, so a failed send is only logged and the new owner
		// stays recorded.
		sendObject("grant",userID,info.m_token);
	}
	
	/**
	/* Send a denied message back to the client
	*/
	private void denyToken(TokenInfo info, String userID)
	{
		sendText("denied",userID,(info==null) ? "<none>":info.m_token.getName());
	}

	/**
	/* Release a token from the specified owner
	*/
	private void releaseOwner(TokenInfo info)
	{
		// The release message goes to the outgoing owner before the field is cleared, since
		// clearing first would lose the recipient.
		sendText("release",info.m_currentOwnerID,info.m_token.getName());
		info.m_currentOwnerID = "";
	}

	/**
	* Sends an object message through the publisher
	*/
    private void sendObject(String command, String recipient, Serializable obj)
    {
    	try
		{
			// Create an Object message
			GMS_ObjectMessage msg = (GMS_ObjectMessage)publisher.createMessage((short) 0,(short) 3);
			// Every outgoing message carries the command under "c" and the target user under "id",
			// broadcasts included.
			msg.setProperty("c",command);					
			msg.setProperty("id",recipient);
			msg.setObject(obj);

			// Grants are broadcast to everyone, anything else goes to the recipient only
			if (command.equals("grant"))
				deliver(msg,"*");
			else
				deliver(msg,recipient);
				
			LogManager.log("TokenService","Send message '"+command+" to ["+recipient+"] for token ("+obj+")");
		}
		catch(GXO_Exception gxo)
		{
			LogManager.err("TokenService","Error with message '"+command+" to ["+recipient+"] for token ("+obj+")");
		}    	
    }
    
    
    /**
    * Sends on the public stream, to everyone if the recipient is "*"
    */
	private void deliver(GMS_Message message, String recipient)
	throws GXO_Exception
	{
		// A recipient of "*" means broadcast; any other value is resolved to that user's
		// destination on the public stream through a user destination selector.
		if(recipient.equals("*"))
		  publisher.broadcast(message);
		else
		{
		  // create UserDestinationSelector to find Destination to receive data for this user
		  GMS_UserDestinationSelector dSelector = (GMS_UserDestinationSelector) publisher.createDestinationSelector("GMS_UserDestinationSelector");
		  dSelector.setUserID(recipient);
		  GMS_Destination remoteDestination = publicStream.findDestination(dSelector);  
		  publisher.sendMessage(message, remoteDestination);	
		}
	} 

    /**
    * Sends a text message through the publisher
    */
    private void sendText(String command, String recipient, String text)
    {
    	try
		{
			// Create a text message
			GMS_TextMessage msg = (GMS_TextMessage)publisher.createMessage((short) 0,(short) 1);
			msg.setProperty("c",command);					
			msg.setProperty("id",recipient);
			msg.setText(text);
			
			// Text messages always go to the recipient only
			deliver(msg,recipient);
			
			LogManager.log("TokenService","Send message '"+command+" to ["+recipient+"] for token ("+text+")");
		}
		catch(GXO_Exception gxo)
		{
			LogManager.err("TokenService","Error with message '"+command+" to ["+recipient+"] for token ("+text+")");
		}
    }    
}
