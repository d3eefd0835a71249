package net.zalnoren.gra.server;

/*
 * Stand-in for the GRA (certificate registration authority) server that 012's GraConnectionClient talks to.
 * It keeps its users, certificates and CA transactions in memory, is its own CA for the certificates it
 * issues, and reads and writes the XStream XML of 011's request and response beans with GraUtils.
 * Start: java net.zalnoren.gra.server.GraServer <port> <context> <account>:<otp>[:<group>] ...
 */

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.zalnoren.BadRequestException;
import net.zalnoren.IRequest;
import net.zalnoren.ResponseImpl;
import net.zalnoren.SignedRequest;
import net.zalnoren.common.lang.Base64;
import net.zalnoren.gra.CertificateReturnConstants;
import net.zalnoren.gra.CertificateStatusConstants;
import net.zalnoren.gra.CertificateTypeConstants;
import net.zalnoren.RequestProperty;
import net.zalnoren.gra.UserGroupConstants;
import net.zalnoren.gra.request.ActivateCertificateRequest;
import net.zalnoren.gra.request.GetAccountRequest;
import net.zalnoren.gra.request.GetCaInfoRequest;
import net.zalnoren.gra.request.GetCertificateRequest;
import net.zalnoren.gra.request.GetCertificatesInfoRequest;
import net.zalnoren.gra.request.GetPendingCertificateRequest;
import net.zalnoren.gra.request.GetUserInfoRequest;
import net.zalnoren.gra.request.IssueCertificatesRequest;
import net.zalnoren.gra.request.RegisterCertificateRequest;
import net.zalnoren.gra.request.ReissueCertificateRequest;
import net.zalnoren.gra.request.ValidateCertificateRequest;
import net.zalnoren.gra.response.CertificateInfo;
import net.zalnoren.gra.response.GetAccountResponse;
import net.zalnoren.gra.response.GetCaInfoResponse;
import net.zalnoren.gra.response.GetCertificatesInfoResponse;
import net.zalnoren.gra.response.GetPendingCertificateResponse;
import net.zalnoren.gra.response.GetUserInfoResponse;
import net.zalnoren.gra.response.GraResponseCodeConstants;
import net.zalnoren.gra.response.IssueCertificatesResponse;
import net.zalnoren.gra.util.GraUtils;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GraServer implements HttpHandler {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final String context;
	private final Map users = new HashMap();
	private final List certificates = new ArrayList();
	private final Map transactions = new HashMap();
	private final KeyPair caKeys;
	private final X509Certificate caCertificate;
	private long serial = System.currentTimeMillis();
	private int transactionCount;
	private HttpServer server;

	static class User {
		String account;
		String otp;
		int group;
	}

	static class Record {
		String account;
		String type;
		String status;
		X509Certificate certificate;
		Date registrationDate = new Date();
		Date activationDate;
	}

	public GraServer(String context) throws Exception {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeys = generator.generateKeyPair();
		X500Principal caName = new X500Principal("CN=GRA Test CA, O=Zalnoren, C=NZ");
		caCertificate = createCertificate(caName, caName, caKeys.getPublic(), caKeys.getPrivate());
	}

	public synchronized void addUser(String account, String otp, int group) {
		User user = new User();
		user.account = account;
		user.otp = otp;
		user.group = group;
		users.put(account, user);
	}

	public X509Certificate getCaCertificate() {
		return caCertificate;
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/" + context + "/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		try {
			if ("GET".equals(exchange.getRequestMethod()) && "get-certificate".equals(op)) {
				getCertificate(exchange);
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, new byte[0]);
				return;
			}
			IRequest request = (IRequest) GraUtils.fromXMLNoCache(exchange.getRequestBody());
			ResponseImpl response;
			try {
				request.validate();
				synchronized (this) {
					response = answer(op, request);
				}
			} catch (BadRequestException e) {
				response = code(new ResponseImpl(), GraResponseCodeConstants.BAD_REQUEST, e.getMessage());
			}
			if (response == null) {
				send(exchange, 404, new byte[0]);
				return;
			}
			send(exchange, 200, GraUtils.toXMLNoCache(response).getBytes("UTF-8"));
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private ResponseImpl answer(String op, IRequest request) throws Exception {
		if ("register-certificate".equals(op) && request instanceof RegisterCertificateRequest)
			return register((RegisterCertificateRequest) request);
		if ("issue-certificates".equals(op) && request instanceof IssueCertificatesRequest)
			return issue((IssueCertificatesRequest) request);
		if ("get-pending-certificate".equals(op) && request instanceof GetPendingCertificateRequest)
			return pending((GetPendingCertificateRequest) request);
		if ("get-user-info".equals(op) && request instanceof GetUserInfoRequest)
			return userInfo((GetUserInfoRequest) request);
		if ("activate-certificate".equals(op) && request instanceof ActivateCertificateRequest)
			return activate((ActivateCertificateRequest) request);
		if ("validate-certificate".equals(op) && request instanceof ValidateCertificateRequest)
			return validate((ValidateCertificateRequest) request);
		if ("get-account".equals(op) && request instanceof GetAccountRequest)
			return account((GetAccountRequest) request);
		if ("get-ca-info".equals(op) && request instanceof GetCaInfoRequest)
			return caInfo((GetCaInfoRequest) request);
		if ("get-certificates-info".equals(op) && request instanceof GetCertificatesInfoRequest)
			return certificatesInfo((GetCertificatesInfoRequest) request);
		if ("reissue-certificate".equals(op) && request instanceof ReissueCertificateRequest)
			return reissue((ReissueCertificateRequest) request);
		return null;
	}

	private ResponseImpl register(RegisterCertificateRequest request) throws Exception {
		if (!users.containsKey(request.getUserAccount()))
			return userNotFound(request.getUserAccount());
		if (find(request.getCertificate()) != null)
			return code(new ResponseImpl(), GraResponseCodeConstants.ALREADY_EXISTS, "certificate already registered");
		// the signer proves possession of its signature key, or (registering for itself) of the certificate's key
		if (!verify(request, request.getUserAccount().equals(request.getSignerAccount()) ? request.getCertificate() : null))
			return code(new ResponseImpl(), GraResponseCodeConstants.AUTHENTICATION_FAILED, "signature not verified");
		Record record = new Record();
		record.account = request.getUserAccount();
		record.type = request.getType();
		record.status = CertificateStatusConstants.INACTIVE;
		record.certificate = request.getCertificate();
		certificates.add(record);
		return code(new ResponseImpl(), GraResponseCodeConstants.SUCCESS, null);
	}

	private ResponseImpl issue(IssueCertificatesRequest request) throws Exception {
		User user = (User) users.get(request.getUserAccount());
		if (user == null)
			return userNotFound(request.getUserAccount());
		if (user.otp == null || !user.otp.equals(request.getOtp()))
			return code(new IssueCertificatesResponse(), GraResponseCodeConstants.AUTHENTICATION_FAILED, "wrong one-time password");
		if (!request.getCipherCsr().verify("BC") || !request.getSignatureCsr().verify("BC"))
			return code(new IssueCertificatesResponse(), GraResponseCodeConstants.BAD_REQUEST, "CSR signature not valid");
		user.otp = null;
		IssueCertificatesResponse response = new IssueCertificatesResponse();
		response.setCipherCertificateChain(chain(issueActive(user.account, CertificateTypeConstants.CIPHER, request.getCipherCsr())));
		response.setSignatureCertificateChain(chain(issueActive(user.account, CertificateTypeConstants.SIGNATURE, request.getSignatureCsr())));
		String id = "TX" + (++transactionCount);
		transactions.put(id, response);
		response.setTransactionID(id);
		return code(response, GraResponseCodeConstants.SUCCESS, null);
	}

	private ResponseImpl pending(GetPendingCertificateRequest request) {
		if (!users.containsKey(request.getUserAccount()))
			return userNotFound(request.getUserAccount());
		IssueCertificatesResponse issued = (IssueCertificatesResponse) transactions.get(request.getTransactionID());
		X509Certificate[] chain = null;
		if (issued != null && account(issued.getCipherCertificateChain()[0]).equals(request.getUserAccount()))
			chain = CertificateTypeConstants.CIPHER.equals(request.getType())
					? issued.getCipherCertificateChain() : issued.getSignatureCertificateChain();
		if (chain == null)
			return code(new GetPendingCertificateResponse(), GraResponseCodeConstants.CERTIFICATE_NOT_FOUND, "no such transaction");
		GetPendingCertificateResponse response = new GetPendingCertificateResponse();
		response.setCertificateChain(chain);
		return code(response, GraResponseCodeConstants.SUCCESS, null);
	}

	private ResponseImpl userInfo(GetUserInfoRequest request) {
		if (!users.containsKey(request.getUserAccount()))
			return userNotFound(request.getUserAccount());
		GetUserInfoResponse response = new GetUserInfoResponse();
		Record cipher = current(request.getUserAccount(), CertificateTypeConstants.CIPHER);
		Record signature = current(request.getUserAccount(), CertificateTypeConstants.SIGNATURE);
		if (cipher != null) {
			response.setCipherIssuerDN(cipher.certificate.getIssuerX500Principal().getName());
			response.setSubjectDN(cipher.certificate.getSubjectX500Principal().getName());
		}
		if (signature != null) {
			response.setSignatureIssuerDN(signature.certificate.getIssuerX500Principal().getName());
			response.setSubjectDN(signature.certificate.getSubjectX500Principal().getName());
		}
		return code(response, GraResponseCodeConstants.SUCCESS, null);
	}

	private ResponseImpl activate(ActivateCertificateRequest request) throws Exception {
		if (!users.containsKey(request.getUserAccount()))
			return userNotFound(request.getUserAccount());
		Record record = find(request.getIssuerDN(), request.getSerialNumber());
		if (record == null)
			return code(new ResponseImpl(), GraResponseCodeConstants.CERTIFICATE_NOT_FOUND, "certificate not registered");
		if (!record.account.equals(request.getUserAccount()))
			return code(new ResponseImpl(), GraResponseCodeConstants.UNMATCHING_USER, "certificate registered to another user");
		if (!verify(request, null))
			return code(new ResponseImpl(), GraResponseCodeConstants.AUTHENTICATION_FAILED, "signature not verified");
		Record previous = current(record.account, request.getType());
		if (previous != null && previous != record)
			previous.status = CertificateStatusConstants.INACTIVE;
		record.type = request.getType();
		record.status = CertificateStatusConstants.ACTIVE;
		record.activationDate = new Date();
		return code(new ResponseImpl(), GraResponseCodeConstants.SUCCESS, null);
	}

	private ResponseImpl validate(ValidateCertificateRequest request) throws Exception {
		User ra = (User) users.get(request.getUserAccount());
		if (ra == null)
			return userNotFound(request.getUserAccount());
		if (ra.group != UserGroupConstants.RA_USER)
			return code(new ResponseImpl(), GraResponseCodeConstants.AUTHENTICATION_FAILED, "not an RA user");
		X509Certificate certificate = request.getCertificate();
		try {
			GraUtils.validateCertificateDate(certificate);
		} catch (CertificateExpiredException e) {
			return code(new ResponseImpl(), GraResponseCodeConstants.CERTIFICATE_EXPIRED, e.getMessage());
		} catch (CertificateNotYetValidException e) {
			return code(new ResponseImpl(), GraResponseCodeConstants.CERTIFICATE_NOT_YET_VALID, e.getMessage());
		}
		boolean ours = certificate.getIssuerX500Principal().equals(caCertificate.getSubjectX500Principal());
		if (ours) {
			try {
				certificate.verify(caKeys.getPublic());
			} catch (GeneralSecurityException e) {
				return code(new ResponseImpl(), GraResponseCodeConstants.CERTIFICATE_VERIFICATION_FAILED, "not signed by the CA");
			}
		}
		Record record = find(certificate);
		if (record == null)
			return code(new ResponseImpl(), ours ? GraResponseCodeConstants.CERTIFICATE_NOT_FOUND
					: GraResponseCodeConstants.UNTRUSTED_ISSUER, "certificate not registered");
		if (CertificateStatusConstants.REVOKED.equals(record.status))
			return code(new ResponseImpl(), GraResponseCodeConstants.CERTIFICATE_REVOKED, "certificate revoked");
		if (!CertificateStatusConstants.ACTIVE.equals(record.status))
			return code(new ResponseImpl(), GraResponseCodeConstants.CERTIFICATE_INACTIVE, "certificate not active");
		return code(new ResponseImpl(), GraResponseCodeConstants.SUCCESS, null);
	}

	private ResponseImpl account(GetAccountRequest request) {
		Record record = find(request.getIssuerDN(), request.getSerialNumber());
		if (record == null)
			return code(new GetAccountResponse(), GraResponseCodeConstants.CERTIFICATE_NOT_FOUND, "certificate not registered");
		GetAccountResponse response = new GetAccountResponse();
		response.setUserAccount(record.account);
		return code(response, CertificateStatusConstants.ACTIVE.equals(record.status)
				? GraResponseCodeConstants.SUCCESS : GraResponseCodeConstants.CERTIFICATE_INACTIVE, null);
	}

	private ResponseImpl caInfo(GetCaInfoRequest request) {
		GetCaInfoResponse response = new GetCaInfoResponse();
		String caDN = caCertificate.getSubjectX500Principal().getName();
		if (request.getIssuerDN() != null && sameDN(request.getIssuerDN(), caDN)) {
			response.setType(GetCaInfoResponse.CONNECTED);
			response.setIssuerDN(caDN);
			response.setSymbolicName(context);
			response.setDifferentCertsRequired(true);
			return code(response, GraResponseCodeConstants.SUCCESS, null);
		}
		for (Iterator it = certificates.iterator(); it.hasNext();) {
			Record record = (Record) it.next();
			String issuer = record.certificate.getIssuerX500Principal().getName();
			if (request.getIssuerDN() != null && sameDN(request.getIssuerDN(), issuer)) {
				response.setType(GetCaInfoResponse.THIRD_PARTY);
				response.setIssuerDN(issuer);
				return code(response, GraResponseCodeConstants.SUCCESS, null);
			}
		}
		return code(response, GraResponseCodeConstants.CA_NOT_FOUND, "unknown CA");
	}

	private ResponseImpl certificatesInfo(GetCertificatesInfoRequest request) {
		if (!users.containsKey(request.getUserAccount()))
			return userNotFound(request.getUserAccount());
		List records = records(request.getUserAccount(), request.getType(), false,
				CertificateReturnConstants.ORDERBY_REGISTRATION_DATE.getValue().equals(request.getOrderBy()));
		CertificateInfo[] infos = new CertificateInfo[records.size()];
		for (int i = 0; i < infos.length; i++) {
			Record record = (Record) records.get(i);
			infos[i] = new CertificateInfo();
			infos[i].setType(record.type);
			infos[i].setStatus(record.status);
			infos[i].setIssuerDN(record.certificate.getIssuerX500Principal().getName());
			infos[i].setSerialNumber(record.certificate.getSerialNumber());
			infos[i].setActivationDate(record.activationDate);
			infos[i].setNotAfter(record.certificate.getNotAfter());
		}
		GetCertificatesInfoResponse response = new GetCertificatesInfoResponse();
		response.setCertInfos(infos);
		return code(response, GraResponseCodeConstants.SUCCESS, null);
	}

	private ResponseImpl reissue(ReissueCertificateRequest request) throws Exception {
		if (!users.containsKey(request.getUserAccount()))
			return userNotFound(request.getUserAccount());
		if (!verify(request, null))
			return code(new ResponseImpl(), GraResponseCodeConstants.AUTHENTICATION_FAILED, "signature not verified");
		if (!request.getCsr().verify("BC"))
			return code(new ResponseImpl(), GraResponseCodeConstants.BAD_REQUEST, "CSR signature not valid");
		issueActive(request.getUserAccount(), request.getType(), request.getCsr());
		return code(new ResponseImpl(), GraResponseCodeConstants.SUCCESS, null);
	}

	private void getCertificate(HttpExchange exchange) throws Exception {
		Map query = new HashMap();
		String raw = exchange.getRequestURI().getRawQuery();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				query.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		GetCertificateRequest request = new GetCertificateRequest();
		if (query.get("userAccount") != null)
			request.setUserAccount(new RequestProperty((String) query.get("userAccount")));
		request.setType(new RequestProperty((String) query.get("type")));
		request.setReturn(new RequestProperty((String) query.get("return")));
		request.setIncludesExpired("true".equals(query.get("includesExpired")));
		try {
			request.validate();
		} catch (BadRequestException e) {
			send(exchange, 400, e.getMessage().getBytes("UTF-8"));
			return;
		}
		List found;
		synchronized (this) {
			found = request.getUserAccount() == null ? new ArrayList()
					: records(request.getUserAccount().getValue(), request.getType().getValue(), true, false);
		}
		StringBuffer pem = new StringBuffer();
		for (Iterator it = found.iterator(); it.hasNext();) {
			Record record = (Record) it.next();
			if (!request.isIncludesExpired() && record.certificate.getNotAfter().before(new Date()))
				continue;
			pem.append("-----BEGIN CERTIFICATE-----\n").append(Base64.encode(record.certificate.getEncoded()))
					.append("\n-----END CERTIFICATE-----\n");
			if (CertificateReturnConstants.RETURN_CURRENT.equals(request.getReturn()))
				break;
		}
		if (pem.length() == 0)
			send(exchange, 404, new byte[0]);
		else
			send(exchange, 200, pem.toString().getBytes("UTF-8"));
	}

	private boolean verify(SignedRequest request, X509Certificate ownCertificate) throws Exception {
		List keys = new ArrayList();
		if (ownCertificate != null)
			keys.add(ownCertificate.getPublicKey());
		Record signature = current(request.getSignerAccount(), CertificateTypeConstants.SIGNATURE);
		if (signature != null)
			keys.add(signature.certificate.getPublicKey());
		Record dual = current(request.getSignerAccount(), CertificateTypeConstants.DUAL);
		if (dual != null)
			keys.add(dual.certificate.getPublicKey());
		for (Iterator it = keys.iterator(); it.hasNext();) {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify((PublicKey) it.next());
			verifier.update(request.createSigningData());
			if (verifier.verify(request.getSignature()))
				return true;
		}
		return false;
	}

	private X509Certificate issueActive(String account, String type, PKCS10CertificationRequest csr) throws Exception {
		X509Certificate certificate = createCertificate(new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded()),
				caCertificate.getSubjectX500Principal(), csr.getPublicKey("BC"), caKeys.getPrivate());
		Record previous = current(account, type);
		if (previous != null)
			previous.status = CertificateStatusConstants.INACTIVE;
		Record record = new Record();
		record.account = account;
		record.type = type;
		record.status = CertificateStatusConstants.ACTIVE;
		record.certificate = certificate;
		record.activationDate = new Date();
		certificates.add(record);
		return certificate;
	}

	private X509Certificate createCertificate(X500Principal subject, X500Principal issuer, PublicKey key, PrivateKey signer)
			throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serial++));
		generator.setIssuerDN(issuer);
		generator.setSubjectDN(subject);
		generator.setNotBefore(new Date(System.currentTimeMillis() - DAY));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
		generator.setPublicKey(key);
		generator.setSignatureAlgorithm("SHA256withRSA");
		return generator.generate(signer, "BC");
	}

	private X509Certificate[] chain(X509Certificate certificate) {
		return new X509Certificate[] { certificate, caCertificate };
	}

	private String account(X509Certificate certificate) {
		Record record = find(certificate);
		return record == null ? "" : record.account;
	}

	private Record find(X509Certificate certificate) {
		return find(certificate.getIssuerX500Principal().getName(), certificate.getSerialNumber());
	}

	private Record find(String issuerDN, BigInteger serialNumber) {
		for (Iterator it = certificates.iterator(); it.hasNext();) {
			Record record = (Record) it.next();
			if (record.certificate.getSerialNumber().equals(serialNumber)
					&& sameDN(issuerDN, record.certificate.getIssuerX500Principal().getName()))
				return record;
		}
		return null;
	}

	/** The active certificate of the type that was activated last. */
	private Record current(String account, String type) {
		List active = records(account, type, true, false);
		return active.isEmpty() ? null : (Record) active.get(0);
	}

	/** The user's certificates of the type (dual: all), newest first. */
	private List records(String account, String type, boolean activeOnly, boolean byRegistration) {
		List list = new ArrayList();
		for (Iterator it = certificates.iterator(); it.hasNext();) {
			Record record = (Record) it.next();
			if (!record.account.equals(account))
				continue;
			if (!CertificateTypeConstants.DUAL.equals(type) && !record.type.equals(type))
				continue;
			if (activeOnly && !CertificateStatusConstants.ACTIVE.equals(record.status))
				continue;
			list.add(record);
		}
		final boolean registration = byRegistration;
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				Date x = date((Record) a), y = date((Record) b);
				return y.compareTo(x);
			}

			private Date date(Record record) {
				if (registration || record.activationDate == null)
					return record.registrationDate;
				return record.activationDate;
			}
		});
		return list;
	}

	private static boolean sameDN(String a, String b) {
		return GraUtils.toX500Principal(a).equals(GraUtils.toX500Principal(b));
	}

	private ResponseImpl userNotFound(String account) {
		return code(new ResponseImpl(), GraResponseCodeConstants.USER_NOT_FOUND, "user '" + account + "' not found");
	}

	private static ResponseImpl code(ResponseImpl response, int code, String message) {
		response.setCode(code);
		response.setMessage(message);
		return response;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: GraServer <port> <context> <account>:<otp>[:<group>] ...");
			System.exit(1);
		}
		GraServer server = new GraServer(args[1]);
		for (int i = 2; i < args.length; i++) {
			String[] user = args[i].split(":");
			server.addUser(user[0], user.length > 1 ? user[1] : null, user.length > 2 ? Integer.parseInt(user[2]) : UserGroupConstants.END_USER);
		}
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("GRA server on http://127.0.0.1:" + port + "/" + args[1] + "/");
	}
}
