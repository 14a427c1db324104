-- The feedback on the answers to questions in natural language, in the order in which /ZRNLPServlet/addfeedback writes its values
-- (no column list): STATUS (1 as written), the time, the user's id and address, the workspace, the question, the feedback's type,
-- subject, COMMENTS (none as written) and text.
CREATE TABLE IF NOT EXISTS ZDBNLPFeedback (STATUS INTEGER, CREATEDTIME BIGINT, ZUID BIGINT, EMAILID TEXT, DBID BIGINT, NLPTEXT TEXT, FEEDBACKTYPE TEXT, FEEDBACKSUBJ TEXT, COMMENTS TEXT, FEEDBACK TEXT);
