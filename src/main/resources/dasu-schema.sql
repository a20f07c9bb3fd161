-- The results database. Every statement may run again on a loaded database.
-- Id tables: one row per distinct value; the binary collation keeps values that differ in case apart.
CREATE TABLE IF NOT EXISTS uuids (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(255) NOT NULL UNIQUE) COLLATE utf8mb4_bin;
CREATE TABLE IF NOT EXISTS peerips (id INT AUTO_INCREMENT PRIMARY KEY, ip VARCHAR(255) NOT NULL UNIQUE) COLLATE utf8mb4_bin;
CREATE TABLE IF NOT EXISTS peerclients (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255) NOT NULL UNIQUE) COLLATE utf8mb4_bin;
CREATE TABLE IF NOT EXISTS routerips (id INT AUTO_INCREMENT PRIMARY KEY, ip VARCHAR(255) NOT NULL UNIQUE) COLLATE utf8mb4_bin;
CREATE TABLE IF NOT EXISTS urlids (id INT AUTO_INCREMENT PRIMARY KEY, url VARCHAR(700) NOT NULL UNIQUE) COLLATE utf8mb4_bin;

-- One table per kind of result. peerid is the reporting client's id in peerips.
CREATE TABLE IF NOT EXISTS pings (id BIGINT AUTO_INCREMENT PRIMARY KEY, sourceid INT, destid INT,
	rtt DOUBLE, time BIGINT, desttype INT, taskid INT);
CREATE TABLE IF NOT EXISTS httpresults (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT, urlid INT,
	downloadduration BIGINT, downloadspeed DOUBLE, time BIGINT, nobytes BIGINT, taskid INT);
CREATE TABLE IF NOT EXISTS ndtresults (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT,
	osname VARCHAR(255), osarch VARCHAR(255), osver VARCHAR(255), javaver VARCHAR(255), javavendor VARCHAR(255),
	server VARCHAR(255), c2srate DOUBLE, s2crate DOUBLE, mylink DOUBLE, mismatch INT, avgrtt DOUBLE,
	packetsize INT, pktsretrans INT, dupacksin INT, sacksrcvd INT, stalledtimes INT, idlepct DOUBLE,
	c2squeuing INT, s2cqueuing INT, s2cqueuingpct DOUBLE, receiverlimitedpct DOUBLE,
	senderlimitedpct DOUBLE, networklimitedpct DOUBLE, rfc2018 INT, rfc896 INT, rfc3168 INT,
	rfc1323timestamping INT, rfc1323windowscaling INT, serverscaling INT, clientscaling INT,
	serverfirewalled INT, clientfirewalled INT, networklimit DOUBLE, serverbuffer DOUBLE,
	serverthroughputlimit DOUBLE, clientbuffer DOUBLE, clientthroughputlimit DOUBLE, time BIGINT,
	failed INT, errormsg TEXT);
CREATE TABLE IF NOT EXISTS speedtests (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT, time BIGINT,
	downloadspeed INT, uploadspeed INT, encryption INT, direction CHAR(1));
CREATE TABLE IF NOT EXISTS upnptests (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT, time BIGINT,
	port INT, protocol VARCHAR(16), success INT);
CREATE TABLE IF NOT EXISTS rststats (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT, selfid INT,
	downloadid BIGINT, numrst INT, time BIGINT, type INT, port INT, client VARCHAR(255),
	source VARCHAR(255), isseed INT, amseed INT, numseeds INT, numpeers INT);
CREATE TABLE IF NOT EXISTS traces (id BIGINT AUTO_INCREMENT PRIMARY KEY, sourceid INT, destid INT,
	time BIGINT, lastindex INT, taskid INT);
-- One row per hop of a trace, in hop order; a router slot is -1 when its id was not found.
CREATE TABLE IF NOT EXISTS tracehops (id BIGINT AUTO_INCREMENT PRIMARY KEY, traceid BIGINT,
	router1 INT, router2 INT, router3 INT, rtt1 FLOAT, rtt2 FLOAT, rtt3 FLOAT, numrouters INT);
CREATE TABLE IF NOT EXISTS datatransfers (id BIGINT AUTO_INCREMENT PRIMARY KEY, time BIGINT,
	experimentid INT, type INT, size BIGINT, sourceid INT, destid INT, currentid INT,
	raceprimary INT, racesecondary INT);
CREATE TABLE IF NOT EXISTS userreports (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT,
	downloadids TEXT, comment TEXT);
CREATE TABLE IF NOT EXISTS tasks (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT, time BIGINT, taskid INT);
CREATE TABLE IF NOT EXISTS ispinfo (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT,
	prefix VARCHAR(255), ispname VARCHAR(255));
CREATE TABLE IF NOT EXISTS interference (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT,
	type VARCHAR(255), time BIGINT);
CREATE TABLE IF NOT EXISTS interferenceevents (id BIGINT AUTO_INCREMENT PRIMARY KEY, peerid INT,
	type VARCHAR(255), time BIGINT, downloadid BIGINT, droppedto BIGINT, mean FLOAT);
CREATE TABLE IF NOT EXISTS errors (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuidid INT, time BIGINT, error TEXT);
-- oldid, newid and localid are peerips ids, -1 when unknown.
CREATE TABLE IF NOT EXISTS ipchanges (id BIGINT AUTO_INCREMENT PRIMARY KEY, oldid INT, newid INT,
	localid INT, time BIGINT);
