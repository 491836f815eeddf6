package com.hp.mwlabs.j2ee.containers.servlet;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * The sign-in service the container configuration names (<code>access-provider</code>): it
 * checks a request's credentials and answers for the subjects it signed in.
 */
public interface AccessProvider
{
   /**
    * @param authType the authentication scheme, e.g. <code>BASIC</code>
    * @param credentials the credentials as the scheme sends them (for <code>BASIC</code>, the
    *        BASE64 text of the <code>Authorization</code> header)
    * @return the signed-in subject, or null if the credentials are not accepted
    */
   public Subject authenticate(String authType, String credentials);

   /**
    * @param subject a signed-in subject
    * @return the principal that names the user
    */
   public Principal getPrimaryPrincipal(Subject subject);

   /**
    * @param subject a signed-in subject
    * @param roles role names
    * @return true if the subject has one of the roles
    */
   public boolean isUserInRoles(Subject subject, String[] roles);
}
