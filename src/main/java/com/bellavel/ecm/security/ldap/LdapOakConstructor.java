/*
 * Builds an Oak instance over the given DocumentNodeStore that authenticates users against LDAP.
 * Connection, bind, search and group settings are read from ConfigFile into an LdapProviderConfig,
 * which backs an LdapIdentityProvider paired with a DefaultSyncHandler built by createSyncConfig.
 * A process-wide JAAS Configuration is installed that tries Oak's internal login before the
 * external login module, passing both modules the handler and provider names. The provider,
 * handler, a sync manager and an identity-provider manager are then registered on the new Oak
 * instance's whiteboard. verifyLdapLogin only reports whether LDAP is enabled in ConfigFile.
 */
package com.bellavel.ecm.security.ldap;

import com.bellavel.ecm.config.ConfigFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.plugins.document.DocumentNodeStore;
import org.apache.jackrabbit.oak.security.authentication.ldap.impl.LdapIdentityProvider;
import org.apache.jackrabbit.oak.security.authentication.ldap.impl.LdapProviderConfig;
import org.apache.jackrabbit.oak.security.authentication.user.LoginModuleImpl;
import org.apache.jackrabbit.oak.spi.security.authentication.external.ExternalIdentityProvider;
import org.apache.jackrabbit.oak.spi.security.authentication.external.ExternalIdentityProviderManager;
import org.apache.jackrabbit.oak.spi.security.authentication.external.SyncHandler;
import org.apache.jackrabbit.oak.spi.security.authentication.external.SyncManager;
import org.apache.jackrabbit.oak.spi.security.authentication.external.basic.DefaultSyncConfig;
import org.apache.jackrabbit.oak.spi.security.authentication.external.impl.DefaultSyncHandler;
import org.apache.jackrabbit.oak.spi.security.authentication.external.impl.ExternalIDPManagerImpl;
import org.apache.jackrabbit.oak.spi.security.authentication.external.impl.ExternalLoginModule;
import org.apache.jackrabbit.oak.spi.security.authentication.external.impl.SyncManagerImpl;
import org.apache.jackrabbit.oak.spi.whiteboard.Whiteboard;

public class LdapOakConstructor {

    private LdapOakConstructor() {
    }

    public static boolean verifyLdapLogin() {
        return ConfigFile.isLdapEnabled();
    }

    public static Oak createOakWithLdapLogin(DocumentNodeStore docStore) {

        String host = ConfigFile.getLdapHost();
        String port = ConfigFile.getLdapPort();
        String bindDN = ConfigFile.getLdapBindDN();
        String bindPassword = ConfigFile.getLdapBindPassword();
        String baseDN = ConfigFile.getLdapBaseDN();
        String idAttribute = ConfigFile.getLdapIdAttribute();
        boolean useSSL = ConfigFile.isLdapUseSSL();
        boolean useTLS = ConfigFile.isLdapUseTLS();
        boolean checkCertificate = ConfigFile.isLdapCheckCertificate();
        String groupObjectClasses = ConfigFile.getLdapGroupObjectClasses();
        String groupMemberAttribute = ConfigFile.getLdapGroupMemberAttribute();

        LdapProviderConfig config = new LdapProviderConfig();
        config.setBindDN(bindDN);
        config.setBindPassword(bindPassword);
        config.setHostname(host);
        // Integer.parseInt throws NumberFormatException when the configured port is null or not
        // numeric, so no Oak instance is built.
        config.setPort(Integer.parseInt(port));
        config.setUseSSL(useSSL);
        config.setUseTLS(useTLS);
        // The flag is inverted here: checkCertificate true gives noCertCheck false, so
        // certificates are verified.
        config.setNoCertCheck(!checkCertificate);
        config.getUserConfig().setBaseDN(baseDN);
        config.getUserConfig().setIdAttribute(idAttribute);
        config.getUserConfig().setMakeDnPath(true);
        // Groups are searched under the same base DN as users.
        config.getGroupConfig().setBaseDN(baseDN);
        // The configured value becomes a one-element array as-is; a comma-separated value is not
        // split into several classes.
        config.getGroupConfig().setObjectClasses(new String[]{groupObjectClasses});
        config.setGroupMemberAttribute(groupMemberAttribute);

        LdapIdentityProvider provider = new LdapIdentityProvider(config);

        HashMap<String, Object> options = new HashMap<>();

        DefaultSyncConfig syncConfig = createSyncConfig();
        DefaultSyncHandler syncHandler = new DefaultSyncHandler(syncConfig);

        // These option values are the names of the handler and provider that are registered on the
        // whiteboard below.
        options.put("sync.handlerName", syncHandler.getName());
        options.put("idp.name", provider.getName());

        // This replaces the JVM-wide JAAS configuration, so every application name, in any part of
        // the process, gets these two entries sharing the same options map.
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
                // In JAAS, a succeeding SUFFICIENT module ends the chain, so a local user such as
                // admin logs in without LDAP; only when it fails does the REQUIRED external module
                // run, and it must succeed.
                AppConfigurationEntry internalLoginEntry = new AppConfigurationEntry(LoginModuleImpl.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, options);
                AppConfigurationEntry ldapLoginEntry = new AppConfigurationEntry(ExternalLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
                return new AppConfigurationEntry[]{internalLoginEntry, ldapLoginEntry};
            }
        });

        Oak oak = new Oak(docStore);

        Whiteboard whiteboard = oak.getWhiteboard();
        // Registration happens on this Oak's own whiteboard, so each call to this method gets its
        // own set of services.
        whiteboard.register(ExternalIdentityProvider.class, provider, Collections.emptyMap());
        whiteboard.register(SyncHandler.class, syncHandler, Collections.emptyMap());

        // Both managers are built on the same whiteboard that already holds the provider and
        // handler.
        SyncManagerImpl syncManager = new SyncManagerImpl(whiteboard);
        whiteboard.register(SyncManager.class, syncManager, Collections.emptyMap());

        ExternalIDPManagerImpl idpManager = new ExternalIDPManagerImpl(whiteboard);
        whiteboard.register(ExternalIdentityProviderManager.class, idpManager, Collections.emptyMap());

        return oak;
    }

    private static DefaultSyncConfig createSyncConfig() {
        DefaultSyncConfig syncConfig = new DefaultSyncConfig();
        // Depth 1 limits synchronisation to the groups a user belongs to directly, not groups of
        // those groups.
        syncConfig.user().setMembershipNestingDepth(1);
        // 2 * 60 * 1000 = 120000 ms, so a synced user's data counts as expired two minutes after
        // syncing.
        syncConfig.user().setExpirationTime(2 * 60 * 1000);

        String fullNameAttribute = ConfigFile.getLdapFullNameAttribute();
        Map<String, String> propertyMapping = new HashMap<>();
        // A null or blank attribute leaves the mapping empty; otherwise surrounding spaces are
        // trimmed, e.g. " cn " maps fullName to "cn".
        if (fullNameAttribute != null && !fullNameAttribute.trim().isEmpty()) {
            propertyMapping.put("fullName", fullNameAttribute.trim());
        }
        syncConfig.user().setPropertyMapping(propertyMapping);

        return syncConfig;
    }
}
