-- Rows the product expects at its first start (run after schema.sql on an empty database).

-- Software licence compliance
-- Resource states (4 and 5 are the expired and disposed states that the compliance queries skip)
INSERT INTO ResourceState (RESOURCESTATEID, STATEDESC) VALUES (1, 'In Use'), (2, 'In Store'), (3, 'In Repair'), (4, 'Expired'), (5, 'Disposed');
INSERT INTO SoftwareComplianceTracking (TRACKBYID, TRACKBY) VALUES (1, 'Installations'), (2, 'CAL'), (3, 'Users');
INSERT INTO SoftwareInstallationTypes (INSTALLATIONTYPEID, NAME) VALUES (1, 'Workstation'), (2, 'Server');
INSERT INTO LicenseStatus (STATUSID, STATUSNAME) VALUES (1, 'In Use'), (2, 'In Store'), (3, 'Disposed');
INSERT INTO SWUSAGETYPES (TYPEID, TYPENAME) VALUES (1, 'Frequently'), (2, 'Occasionally'), (3, 'Rarely'), (4, 'Not Known');
INSERT INTO SWComplianceType (SWCOMPLIANCETYPEID, COMPLIANCETYPE) VALUES (1, 'Compliant'), (2, 'Under Licensed'), (3, 'Over Licensed');
INSERT INTO SoftwareType (SOFTWARETYPEID, TYPE, ENABLESOFTWARECOMPLIANCE) VALUES (1, 'Managed', 'true'), (2, 'Freeware', 'false'), (3, 'Prohibited', 'false');

-- Accounts. User 1 is the system user (login "system", no password: it cannot sign in); user 2
-- the administrator, login "administrator", password "administrator" (PBKDF2WithHmacSHA256,
-- 10000 iterations, of the password with the salt in SALT), with the role SDAdmin.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'administrator');
INSERT INTO SDUser (USERID, STATUS) VALUES (1, 'ACTIVE'), (2, 'ACTIVE');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'system', '-'), (2, 2, 'administrator', '-');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (2, 2);
INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (2, 'Wp0+Fopli2cNdWXbNxgweEKILLVgXKWniQSZMq6Pj0s=', '8LQ2wCU+iUEDDp+FH/KAyQ==', 'PBKDF2WithHmacSHA256', 0);
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (2, 2);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 1);

-- Sign-in settings (AuthenticationUtil), the password policy (SecuritySettingsUtil). No outgoing
-- mail server is set: add the OutgoingMailServer rows SERVER_NAME, PORT and SENDER_ADDRESS.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
('LoginSettings', 'LOCAL_AUTH', 'true'), ('LoginSettings', 'AD_AUTH', 'false'), ('LoginSettings', 'LDAP_AUTH', 'false'),
('LoginSettings', 'SHOW_DOMAINS', 'true'), ('LoginSettings', 'DOMAIN_FILTERING', 'false'), ('LoginSettings', 'FORGOT_PASSWORD', 'true'),
('LoginSettings', 'PASSWORD_ENCRYPTION', 'true'), ('LoginSettings', 'DYNAMIC_USER_ADDITION', 'false'), ('LoginSettings', 'TFA_MOBILE_APP', 'false'),
('LoginSettings', 'ONLY_SAML', 'false'), ('LoginSettings', 'COLLAPSE_LOGINFORM', 'false'),
('PasswordPolicy', 'ENABLED', 'true'), ('PasswordPolicy', 'MIN_LENGTH', '8'), ('PasswordPolicy', 'MIN_NUMBERS', '1'),
('PasswordPolicy', 'MIN_SPECIAL_CHARACTERS', '1'), ('PasswordPolicy', 'MIXED_CASE', 'true'), ('PasswordPolicy', 'RESTRICT_LOGIN_NAME', 'true');

-- Task templates and their Task classes.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('PasswordResetNotificationTemplate', 'com.adventnet.servicedesk.notification.task.PasswordResetNotificationTask');

-- Org roles: the built-in roles, held by the head of the requester's department and by the user
-- the requester reports to.
INSERT INTO OrgRoles (ORGROLEID, ORGROLENAME, DESCRIPTION, ASSOCIATEDENTITY) VALUES (1, '$DEPT_HEAD$', 'Head of the requester''s department', 'DEPARTMENT'), (2, '$REPORTING_TO$', 'The user the requester reports to', 'ORG');

-- Files and global personalisation: the role of admins who configure the help desk (a
-- HelpdeskConfig user without SDAdmin writes only the request layout personalisations).
INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'HelpdeskConfig' FROM AaaRole;

-- Approval statuses (MultiLevelApprovalUtil's status ids).
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'To Be Sent'), (2, 'Pending'), (3, 'Approved'), (4, 'Denied'), (5, 'Pending Clarification');
