/*
 * Tests GND_InitialContext and DefaultJSPConfiguration without a server or broker. The first test
 * binds and looks up slashed names directly; the second writes a properties file, loads it through
 * a file URL and builds the tree from it.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.User;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sonicmq.GND_InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationTest
{
	@Test
	void theNamingTreeReplacesListsAndRefusesMissingNames() throws Exception
	{
		Context context = new GND_InitialContext();
		context.bind("session_param/roles.current", "host");
		// Binding a name again replaces its value instead of failing.
		context.bind("session_param/roles.current", "guest");
		// The slashed name makes an intermediate roles.possible subcontext, which lookup returns
		// as a Context.
		context.bind("session_param/roles.possible/host", "a:Master");

		assertEquals("guest", context.lookup("session_param/roles.current"));
		assertEquals("a:Master", ((Context) context.lookup("session_param/roles.possible")).lookup("host"));
		// list gives only the names of the direct children.
		assertEquals(Set.of("roles.current", "roles.possible"), new HashSet<>(Collections.list(context.list("session_param"))));
		assertThrows(NamingException.class, () -> context.lookup("session_param/nothing"));
		assertThrows(NamingException.class, () -> context.list("session_param/nothing"));
		// Listing a name bound to a value, not a context, is refused like a missing name.
		assertThrows(NamingException.class, () -> context.list("session_param/roles.current"));
	}

	@Test
	void theConfigurationMakesSubcontextsAndInvitees(@TempDir Path dir) throws Exception
	{
		Path file = Files.writeString(dir.resolve("meeting.properties"),
				"loglevel=3\nsharedlet/wb/mime=application/x-wb\ninvitee/u7=Ann,Lee\n");
		Configuration configuration = new DefaultJSPConfiguration(file.toUri().toString());
		Context context = new GND_InitialContext();
		// buildGND puts each parameter under session_param, splitting its key at the slashes.
		configuration.buildGND(context);

		assertEquals("3", configuration.getParameter("loglevel"));
		assertEquals("application/x-wb", context.lookup("session_param/sharedlet/wb/mime"));
		// The invitee entry becomes a User whose ID is the last part of its key.
		User invitee = (User) context.lookup("session_param/invitee/u7");
		assertEquals("u7", invitee.getUserID().getID());
		assertEquals("Ann Lee (u7)", invitee.toString());

		// an unreadable configuration has no parameters
		assertNull(new DefaultJSPConfiguration(dir.resolve("none").toUri().toString()).getParameter("loglevel"));
	}
}
