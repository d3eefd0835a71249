/*
 * Looks up certificates and private credentials across an ordered list of key stores and optional
 * certificate stores, and checks candidates by building and then validating PKIX certification
 * paths. Trust anchors are taken from the trusted-certificate entries of the key stores when an
 * instance is built. Each lookup given validation criteria passes every candidate through
 * validateCertificate, which builds a path without revocation checking and then validates it with
 * revocation checking on. A static initializer loads a properties file into static settings shared
 * by every instance, and loadProperties can replace them later.
 */
package au.gov.garvolia.pki;

import au.gov.garvolia.pki.certificate.CertificateUtils;
import au.gov.garvolia.pki.certificate.ExtendedKeyUsage;
import au.gov.garvolia.pki.certificate.KeyUsage;
import au.gov.garvolia.pki.certificate.SearchCriteria;
import au.gov.garvolia.pki.certificate.SearchModifier;
import au.gov.garvolia.pki.certificate.ValidationCriteria;
import au.gov.garvolia.pki.certificate.ValidationListener;
import au.gov.garvolia.pki.certificate.ValidationResult;
import au.gov.garvolia.pki.certificate.ValidationStatus;
import au.gov.garvolia.pki.store.KeyStoreWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500PrivateCredential;

/**
 * EHealthPKI.<p/>
 * EHealthPKI is a general purpose PKI helper class to assist in key handling for individuals,
 * organizations, and providers.
 */
public class EHealthPKI
{
    private static final Logger LOG       = Logger.getLogger(EHealthPKI.class.getName());
    /**
     * Keyed by the bare names MCA_TEST and MCA_PROD, holding trimmed values of the matching keys
     * under the class-name prefix; rebuilt only when a properties load succeeds.
     */
    private static Map<String,String> ldapHostMap;
    /**
     * Replaced with a fresh object at the start of every loadProperties call, so after a failed
     * load it is empty while the derived settings keep their earlier values.
     */
    private static Properties properties;
    /**
     * Stays null until a properties load succeeds; the getter hands out this set itself.
     */
    private static Set<String> defaultCertificatePolicies;
    /**
     * Exact CertPathValidatorException messages that are reported as Unknown rather than Invalid.
     */
    private static Set<String> statusUnknownMessages;
    /**
     * Searched in list order; single-result lookups return the first acceptable match, so order
     * sets precedence.
     */
    private List<KeyStoreWrapper> keyStores;
    /**
     * Built once in the constructor; key stores changed later do not add anchors.
     */
    private Set<TrustAnchor> trustAnchors;
    /**
     * May be null, in which case certificate lookups use only the key stores.
     */
    private List<CertStore> certStores;
    /**
     * Null means path building puts no policy constraint on the target certificate.
     */
    private Set<String> certificatePolicies;

    /**
     * Object identifier of the X.509 subject key identifier extension.
     */
    private static final String SKI_EXTENSION = "2.5.29.14";

    /**
     * The set is created before loading so getCertificateStatus never meets null, even when no
     * properties file is found.
     */
    static
    {
        statusUnknownMessages = new HashSet<String>();
        // Loads "EHealthPKI.properties", looked up first as a file relative to the working
        // directory, then as a class resource.
        loadProperties(EHealthPKI.class.getSimpleName() + ".properties");
    }

    /**
     * Delegates with no certificate stores and no policy constraint.
     */
    public EHealthPKI(List<KeyStoreWrapper> keyStores)
    {
        this(keyStores, null, null);
    }

    public EHealthPKI(List<KeyStoreWrapper> keyStores, List<CertStore> certStores)
    {
        this(keyStores, certStores, null);
    }

    /**
     * keyStores must be non-null, since both the OCSP search and the anchor scan iterate it.
     */
    public EHealthPKI(List<KeyStoreWrapper> keyStores, List<CertStore> certStores, Set<String> certificatePolicies)
    {
        this.keyStores = keyStores;
        this.certStores = certStores;
        this.certificatePolicies = certificatePolicies;

        //Finds the OCSP signing cert and set the responder cert subject name
        String ocspEnable = Security.getProperty("ocsp.enable");
        // The responder subject is a JVM-wide security property, so it affects PKIX revocation
        // checks for the whole process, not just this instance.
        if (ocspEnable != null && ocspEnable.equalsIgnoreCase("true"))
        {
            X509Certificate OCSPSigningCert = null;
            // Runs before trustAnchors is assigned, which is fine because
            // findOCSPSigningCertificate reads only keyStores.
            if ((OCSPSigningCert = findOCSPSigningCertificate()) != null)
            {
                String name = OCSPSigningCert.getSubjectDN().getName();
                Security.setProperty("ocsp.responderCertSubjectName", name);
            }
        }


        this.trustAnchors = new HashSet<TrustAnchor>();

        //Finds all trusted certificate entries in the key stores
        for (KeyStoreWrapper keyStore : keyStores)
        {
            KeyStore javaKeyStore = keyStore.getInternalStore();
            try
            {
                Enumeration<String> e = javaKeyStore.aliases();
                while (e.hasMoreElements())
                {
                    String alias = e.nextElement();
                    // Only trusted-certificate entries become anchors; private key entries are
                    // left out.
                    if (javaKeyStore.isCertificateEntry(alias))
                    {
                        // A certificate that is not X.509 throws ClassCastException, which the
                        // catch below absorbs, skipping the rest of that store's aliases.
                        this.trustAnchors.add(new TrustAnchor((X509Certificate) javaKeyStore.getCertificate(alias), null));
                    }
                }
            }
            catch (Exception e)
            {
                // A failing store is logged at fine level and the remaining stores are still
                // scanned.
                LOG.fine("Problem with finding trusted certificates: " + e);
            }
        }
    }

    /**
     * The first store that returns a credential wins; null if none does.
     */
    public X500PrivateCredential getPrivateCredential(X509Certificate certificate)
    {
        X500PrivateCredential credential = null;
        for (KeyStoreWrapper keyStore : keyStores)
        {
            credential = keyStore.getPrivateCredential(certificate);
            if (credential != null) break;
        }
        return credential;
    }

    public X500PrivateCredential getSigningPrivateCredential()
    {
        SearchCriteria selector = new SearchCriteria();
        // Private-credential lookups default to no validation, whereas certificate lookups default
        // to doValidation.
        selector.setKeyUsage(KeyUsage.DigitalSignature.getBitSetTemplate());
        return getPrivateCredential(selector);
    }
    
    public X500PrivateCredential getPrivateCredential(SearchCriteria searchCriteria)
    {
        return getPrivateCredential(searchCriteria, ValidationCriteria.noValidation());
    }
    
    public X500PrivateCredential getPrivateCredential(SearchCriteria searchCriteria, ValidationCriteria validationCriteria)
    {
        return getPrivateCredential(searchCriteria, validationCriteria, null);
    }

    /**
     * Each store offers at most one candidate; if it fails validation the next store is tried,
     * never another entry of the same store. Null criteria accept the first candidate found.
     */
    public X500PrivateCredential getPrivateCredential(SearchCriteria searchCriteria, ValidationCriteria validationCriteria, ValidationListener validationListener)
    {
        X500PrivateCredential privateCredential = null;
        X509Certificate privateCertificate = null;
        for (KeyStoreWrapper keyStore : keyStores)
        {
            privateCredential = keyStore.getPrivateCredential(searchCriteria);
            if (privateCredential == null) continue;
            privateCertificate = privateCredential.getCertificate();
            // validateCertificate builds and validates a full path, with revocation checking, so
            // this step may be slow.
            if (validationCriteria == null || validationCriteria.isValidationSatisfied(validateCertificate(privateCertificate), privateCertificate, validationListener))
            {
                break;
            }
            else
            {
                privateCredential = null;
            }
        }
        return privateCredential;
    }

    public X500PrivateCredential getSigningCredential(String alias, ValidationCriteria valCriteria)
    {
        SearchCriteria searchCriteria = new SearchCriteria();
        // The alias is matched as a prefix of the subject common name, so "sign" would match a
        // common name of "signing key".
        searchCriteria.setSubjectCommonName(alias, SearchModifier.StartsWith);
        searchCriteria.setKeyUsage(KeyUsage.DigitalSignature.getBitSetTemplate());
        return getPrivateCredential(searchCriteria, valCriteria);
    }

    public Collection<X500PrivateCredential> findPrivateCredentials(SearchCriteria searchCriteria)
    {
        return findPrivateCredentials(searchCriteria, ValidationCriteria.noValidation());
    }

    public Collection<X500PrivateCredential> findPrivateCredentials(SearchCriteria searchCriteria, ValidationCriteria validationCriteria)
    {
        return findPrivateCredentials(searchCriteria, validationCriteria, null);
    }

    /**
     * Gathers every match from every store; a credential held in two stores appears twice.
     */
    public Collection<X500PrivateCredential> findPrivateCredentials(SearchCriteria searchCriteria, ValidationCriteria validationCriteria, ValidationListener validationListener)
    {
        Collection<X500PrivateCredential> privateCredentials = new ArrayList<X500PrivateCredential>();
        X509Certificate privateCertificate = null;
        for (KeyStoreWrapper keyStore : keyStores)
        {
            Collection<X500PrivateCredential> storePrivateCredentials = keyStore.findPrivateCredentials(searchCriteria);
            for (X500PrivateCredential privateCredential : storePrivateCredentials)
            {
                privateCertificate = privateCredential.getCertificate();
                if (validationCriteria != null){
                    if (validationCriteria.isValidationSatisfied(validateCertificate(privateCertificate), privateCertificate, validationListener))
                        privateCredentials.add(privateCredential);
                }
                else
                    privateCredentials.add(privateCredential);
            }
        }
        return privateCredentials;
    }


    /**Return an X509 certificate with the key encipherment usage matching the SubjectCommonName per the specified
     * <em>SearchModifier</em>.
     */
    public X509Certificate getEncryptingCertificate(String subjectCommonName, SearchModifier modifier, ValidationCriteria validationCriteria, ValidationListener validationListener)
    {
        // Requires key encipherment and the given common-name match; the search falls back to the
        // certificate stores through getCertificate.
        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.setKeyUsage(KeyUsage.KeyEncipherment.getBitSetTemplate());
        searchCriteria.setSubjectCommonName(subjectCommonName, modifier);
        return getCertificate(searchCriteria, validationCriteria, validationListener);

    }

    public X509Certificate getCertificate(SearchCriteria searchCriteria)
    {
        return getCertificate(searchCriteria, ValidationCriteria.doValidation());
    }

    public X509Certificate getCertificate(SearchCriteria searchCriteria, ValidationCriteria validationCriteria)
    {
        return getCertificate(searchCriteria, validationCriteria, null);
    }


    /**
     * Key stores are tried first; certificate stores are consulted only when no key store yields
     * an acceptable certificate.
     */
    public X509Certificate getCertificate(SearchCriteria searchCriteria, ValidationCriteria validationCriteria, ValidationListener validationListener)
    {
        X509Certificate cert = null;
        for (KeyStoreWrapper keyStore : keyStores)
        {
            cert = keyStore.getCertificate(searchCriteria);

            // A store whose candidate fails validation is passed over and its result cleared, so a
            // rejected certificate is never returned.
            if (cert != null && (validationCriteria == null || validationCriteria.isValidationSatisfied(validateCertificate(cert), cert, validationListener)))
            {
                break;
            } else {
                cert = null;
            }
        }

        if (cert == null && certStores != null){
            for (CertStore store : certStores)
            {
                try
                {
                    // The criteria object is handed to CertStore.getCertificates, so it must work
                    // as a CertSelector; the cast assumes the store returns only X.509
                    // certificates.
                    Collection<X509Certificate> certs = (Collection<X509Certificate>) store.getCertificates(searchCriteria);
                    if (!certs.isEmpty())
                    {
                        if (validationCriteria == null)
                        {
                            // With no criteria, the first element in the collection's iteration
                            // order is returned unchecked.
                            cert = certs.toArray(new X509Certificate[0])[0];
                            break;
                        }
                        // Unlike the key store loop, every candidate from a certificate store is
                        // tried until one passes.
                        for (X509Certificate checkCert : certs)
                        {
                            if (validationCriteria.isValidationSatisfied(validateCertificate(checkCert), checkCert, validationListener))
                            {
                                cert = checkCert;
                                break;
                            }
                        }
                        if (cert != null)
                        {
                            break;
                        }
                    }
                }
                catch (CertStoreException cse)
                {
                    // A failing store is logged and the search moves on to the next store.
                    LOG.warning("Error in Certificate Store: "+ store.getType()+ ": "+ cse);
                }
            }
        }
        return cert;
    }

    public Collection<X509Certificate> findCertificates(SearchCriteria searchCriteria)
    {
        return findCertificates(searchCriteria, ValidationCriteria.doValidation());
    }

    public Collection<X509Certificate> findCertificates(SearchCriteria searchCriteria, ValidationCriteria validationCriteria)
    {
        return findCertificates(searchCriteria, validationCriteria, null);
    }

    /**
     * Key store results come first, then certificate store results; a certificate found in both
     * appears twice.
     */
    public Collection<X509Certificate> findCertificates(SearchCriteria searchCriteria, ValidationCriteria validationCriteria, ValidationListener validationListener)
    {
        Collection<X509Certificate> certificates = new ArrayList<X509Certificate>();
        for (KeyStoreWrapper keyStore : keyStores)
        {
            for (X509Certificate cert : keyStore.findCertificates(searchCriteria))
            {
                if (validationCriteria != null){
                    if (validationCriteria.isValidationSatisfied(validateCertificate(cert), cert, validationListener))
                        certificates.add(cert);
                }
                else
                    certificates.add(cert);
            }
        }

            if (certStores != null)
            {
                for (CertStore store: certStores)
                {
                    try
                    {
                        Collection<X509Certificate> certs = (Collection<X509Certificate>)store.getCertificates(searchCriteria);
                        if (!certs.isEmpty())
                        {
                            if (validationCriteria == null)
                            {
                                certificates.addAll(certs);
                            }
                            else
                            {
                                for (X509Certificate checkCert: certs)
                                {
                                    if (validationCriteria.isValidationSatisfied(validateCertificate(checkCert), checkCert, validationListener))
                                    {
                                        certificates.add(checkCert);
                                    }
                                }
                            }
                        }
                    }
                    catch (CertStoreException cse)
                    {
                        LOG.warning("Error in Certificate Store: "+ store.getType()+ ": "+ cse);
                    }

                }
            }
        return certificates;
    }

    /**
     * Uses the certificate stores given to the constructor.
     */
    public CertPath buildCertPath(X509Certificate cert) throws GeneralSecurityException {
        return buildCertPath(cert, certStores);
    }

    /**
     * Builds a path from the given certificate up to one of the trust anchors; throws if no such
     * path exists. The path is not checked for revocation here.
     */
    public CertPath buildCertPath(X509Certificate cert, List<CertStore> certStores) throws GeneralSecurityException
    {
        CertPath path;
        CertPathBuilder pathBuilder = CertPathBuilder.getInstance(CertPathBuilder.getDefaultType());
        X509CertSelector certSelector = new X509CertSelector();
        // Pins the target to exactly this certificate, so the builder cannot substitute another
        // one with the same subject.
        certSelector.setCertificate(cert);

        //Sets cert with policies required if it is defined
        try
        {
            // Restricts the target to the configured policy identifiers; an IOException from a
            // malformed identifier is rethrown as a GeneralSecurityException.
            if (certificatePolicies != null)
                certSelector.setPolicy(certificatePolicies);
        }
        catch (IOException ioe)
        {
            throw new GeneralSecurityException(ioe);
        }

        // With an empty anchor set this constructor throws InvalidAlgorithmParameterException,
        // which validateCertificate reports as Invalid.
        PKIXParameters params = new PKIXBuilderParameters(trustAnchors, certSelector);

        if (certStores != null)
        {
            for(CertStore store: certStores)
            {
                params.addCertStore(store);
            }
        }

        // Revocation is left to the later validation step, so building alone succeeds for revoked
        // certificates.
        params.setRevocationEnabled(false);

        try
        {
            CertPathBuilderResult result = pathBuilder.build(params);
            path = result.getCertPath();
            LOG.finer("Build passed, CertPath: "+ result);
        }
        catch (CertPathBuilderException e)
        {
            // Rethrown as the same exception type with a fixed prefix, keeping the cause.
            throw new CertPathBuilderException("Could not build certificate chain: ", e);
        }
        return path;
    }

    public ValidationResult validateSigningCertificate(X509Certificate certificate)
    {
        return validateSigningCertificate(Collections.singletonList(certificate));
    }

    public ValidationResult validateSigningCertificate(List<X509Certificate> certChain)
    {
        // Only the first element, the end-entity certificate, is checked for signature usage; an
        // empty list throws IndexOutOfBoundsException.
        if (!CertificateUtils.isKeyUsageSupported(certChain.get(0), KeyUsage.DigitalSignature))
        {
            return new ValidationResult(ValidationStatus.Invalid, "Certificate does not support signature usage");
        }
        return validateCertificate(certChain);
    }

    
    public ValidationResult validateCertificate(X509Certificate certificate)
    {
        return validateCertificate(Collections.singletonList(certificate));
    }

    /**
     * Starts as Valid and is downgraded only if validate throws. The first list element is the
     * target and the rest are optional intermediates.
     */
    public ValidationResult validateCertificate(List<X509Certificate> certChain)
    {
        ValidationResult result = new ValidationResult();
        result.setStatus(ValidationStatus.Valid);

        try
        {
            validate(certChain);
        }
        catch (CertPathValidatorException cpve)
        {
            // getIndex gives the position in the path of the failing certificate, or -1 when none
            // was recorded.
            String errorString = "Validation error: "+ cpve.getMessage()+ " at index "+ cpve.getIndex()+ " for certificate "
                                + certChain.get(0).getSubjectDN();
            result.addErrorMessage(errorString);
            LOG.warning(errorString);
            // The message decides between Invalid and Unknown, matched exactly against the
            // configured list.
            result.setStatus(getCertificateStatus(cpve.getMessage()));
        }
        catch (GeneralSecurityException gse)
        {
            String errorString = "General Security error: "+ gse.getMessage()+ " for certificate "+ certChain.get(0).getSubjectDN();
            result.addErrorMessage(errorString);
            LOG.warning(errorString);
            result.setStatus(ValidationStatus.Invalid);
        }
        return result;
    }


    //Loads the properties from a file, or from a class resource if no such file exists
    public static boolean loadProperties(String propertiesFile)
    {

        // Property keys are prefixed with the fully qualified class name, for example
        // au.gov.garvolia.pki.EHealthPKI.defaultCertificatePolicies.
        String nameSpace = EHealthPKI.class.getName();
        InputStream inStream;
        boolean success = false;
        // Holding the class lock keeps two loads from interleaving their writes to the static
        // fields.
        synchronized (EHealthPKI.class)
        {
            try
            {
                properties = new Properties();
                File pFile = new File(propertiesFile);
                if (pFile.exists())
                {
                    inStream = new FileInputStream(pFile);
                }
                else
                {
                    // A relative name is resolved against the package of this class.
                    inStream = EHealthPKI.class.getResourceAsStream(propertiesFile);
                }
                // When neither a file nor a resource is found, the method returns false without
                // logging.
                if (inStream != null)
                {
                    properties.load(inStream);
                    success = true;
                }
            }
            catch (IOException ioe)
            {
                LOG.warning("Could not open properties file "+ propertiesFile+ ": "+ ioe.getMessage());
            }

            // Derived settings are refreshed only after a successful load, so a failed reload
            // keeps the previous ones.
            if (success)
            {
                ldapHostMap = new HashMap<String, String>();
                // For example, the value of au.gov.garvolia.pki.EHealthPKI.MCA_TEST is stored,
                // trimmed, under the key MCA_TEST.
                putTrimmedProperty(ldapHostMap, "MCA_TEST", nameSpace);
                putTrimmedProperty(ldapHostMap, "MCA_PROD", nameSpace);

                defaultCertificatePolicies = loadPropertyList(nameSpace + ".defaultCertificatePolicies");
                if (defaultCertificatePolicies.size() == 0)
                {
                    LOG.warning("No "+ nameSpace+ ".defaultCertificatePolicies in the properties file "+ propertiesFile);
                }

                statusUnknownMessages = loadPropertyList(nameSpace + ".unknownStatusMessages");
                if (statusUnknownMessages.size() == 0){
                    LOG.warning("Could not find " + nameSpace + ".unknownStatusMessages in the properties file "+propertiesFile);
                }

                try
                {
                    // Reflection lets one helper drive both System.setProperty and
                    // Security.setProperty, since both are static with two String parameters and
                    // are invoked with a null target.
                    Method setSysProperty = System.class.getMethod("setProperty", new Class[]{String.class,String.class});
                    loadSystemProperties(setSysProperty, nameSpace + ".addSystemProperties");

                    setSysProperty = Security.class.getMethod("setProperty", new Class[]{String.class,String.class});
                    loadSystemProperties(setSysProperty, nameSpace + ".addSecurityProperties");
                }
                catch (NoSuchMethodException nsme){
                    LOG.log(Level.WARNING, "Could not find method name", nsme);
                }

            }
        }
        return success;
    }

    public static Set<String> getDefaultCertificatePolicies()
    {
        return defaultCertificatePolicies;
    }

    /**
     * This method creates a SKI from the given X509 certificate. If the passed in
     * certificate is null then null will also be returned. If the certificate
     * does not have a SKI extension in it, null will be returned.
     * @param certificate The certificate from which to retrieve the SKI
     * @return The extracted SKI or null if the certificate does not contain a SKI
     */
    public static byte[] getSubjectKeyIdentifier(X509Certificate certificate)
    {
        if (certificate == null) return null;
        // getExtensionValue returns the DER OCTET STRING that wraps the extension's own OCTET
        // STRING.
        byte[] skiValue = certificate.getExtensionValue(SKI_EXTENSION);
        if (skiValue != null)
        {
            // Drops both two-byte tag and length headers; for a 20-byte identifier the 24-byte
            // value becomes the 20 raw bytes. This assumes short-form lengths.
            skiValue = Arrays.copyOfRange(skiValue, 4, skiValue.length);
        }
        return skiValue;
    }

    private ValidationStatus getCertificateStatus(String message){
        ValidationStatus status = ValidationStatus.Invalid;
        // An empty set, as when no properties were loaded, makes every validation failure Invalid.
        if (statusUnknownMessages.contains(message)){
            status = ValidationStatus.Unknown;
            LOG.fine("Matched \"" + message + "\" as an unknown certificate status");
        }
        return status;
    }

    private X509Certificate findOCSPSigningCertificate()
    {
        X509Certificate OCSPCert = null;
        // Requires the OCSP signing extended key usage; the first key store with a matching
        // certificate supplies it.
        X509CertSelector selector = new X509CertSelector();
        try
        {
            selector.setExtendedKeyUsage(Collections.singleton(ExtendedKeyUsage.OcspSigning.getOid()));
        }
        catch (IOException ioe)
        {
            // After this failure the search still runs with the selector as it stands.
            LOG.warning("Could not find OCSP Signing certificate: " + ioe);
        }
        for (KeyStoreWrapper keyStore : keyStores)
        {
            if ((OCSPCert = keyStore.getCertificate(selector)) != null) break;
        }

        return OCSPCert;
    }

    private void validate(List<X509Certificate> certChain) throws GeneralSecurityException
    {
        validate(certChain, certStores);
    }

    private void validate(List<X509Certificate> certChain, List<CertStore> certStores) throws GeneralSecurityException
    {
        // The first element is the certificate to validate; the rest serve only as candidate
        // intermediates, in any order.
        X509Certificate cert = certChain.get(0);
        // Copied because the list may be immutable, such as the singleton lists built by
        // validateCertificate, and the caller's list must not change.
        List<X509Certificate> extraCerts = new ArrayList<X509Certificate>(certChain);
        extraCerts.remove(0);

        // A new list keeps the chain store out of the instance's certStores field.
        List<CertStore> extendedCertStores = new ArrayList<CertStore>();
        if (certStores != null)
        {
            extendedCertStores.addAll(certStores);
        }
        CertStore chainCertStore = null;
        try
        {
            chainCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(extraCerts));
            extendedCertStores.add(chainCertStore);
        }
        catch (Exception e)
        {
            // If the collection store cannot be made, validation goes on without the supplied
            // intermediates.
            LOG.warning("Could not create collectionCertStore: "+ e);
        }

        validate(cert, extendedCertStores);
    }

    /**
     * Success is signalled only by returning; any build or validation failure propagates as an
     * exception for validateCertificate to classify.
     */
    private void validate(X509Certificate cert, List<CertStore> certStores) throws GeneralSecurityException
    {
        CertPath path = buildCertPath(cert, certStores);

        PKIXParameters params = new PKIXParameters(trustAnchors);
        // Revocation is checked here by the default PKIX validator, using CRLs from the stores and
        // OCSP if the security properties enable it.
        params.setRevocationEnabled(true);
        for (CertStore store: certStores){
            params.addCertStore(store);
        }

        CertPathValidator validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());

        CertPathValidatorResult result = validator.validate(path, params);
        LOG.finer("Validation Result: "+ result);
    }

    /**
     * Each entry must be key=value, e.g. "a.b = c" sets a.b to c. A value containing '=' splits
     * into three parts and is rejected, and entries are comma-separated, so values cannot contain
     * commas.
     */
    private static void loadSystemProperties(Method setSysProperty, String nameSpace)
    {
        Set<String> sysProperties = loadPropertyList(nameSpace);
        for (String sysProperty: sysProperties)
        {
            String[] tuple = sysProperty.split("=");
            try
            {
                if (tuple.length == 2){
                    setSysProperty.invoke(null, tuple[0].trim(), tuple[1].trim());
                    LOG.fine("Add system property " + tuple[0].trim() + " with value " + tuple[1].trim());
                }
                else {
                    LOG.warning("Badly formatted system property: "+ sysProperty);
                }

            }
            catch (IllegalAccessException iae){
                LOG.log(Level.WARNING, "Could not invoke system property setter: ", iae);
            }
            catch (InvocationTargetException ite){
                LOG.log(Level.WARNING, "Could not invoke system property setter: ", ite);
            }
            catch (IllegalArgumentException iae){
                LOG.log(Level.WARNING, "Could not invoke system property setter: ", iae);
            }
        }
    }

    private static Set<String> loadPropertyList(String name)
    {
        // Splits on commas, trims and removes duplicates: " x, y ,x" gives {x, y}. A missing key
        // gives an empty set, never null.
        HashSet<String> list = new HashSet<String>();
        String values = properties.getProperty(name);
        if (values != null)
        {
            for (String value : values.split(","))
            {
                list.add(value.trim());
            }
        }
        return list;
    }

    private static void putTrimmedProperty(Map<String,String> map, String propertyName, String nameSpace)
    {
        String property = properties.getProperty(nameSpace+ "."+ propertyName);
        // A missing key leaves the map without that entry rather than storing null.
        if (property != null)
        {
            map.put(propertyName, property.trim());
        }
    }




}
