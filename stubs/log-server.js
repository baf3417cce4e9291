// Stand-in for the remote log server: a TCP listener on 127.0.0.1 (port 8085, or the first argument)
// that prints each line it receives.
const port = Number(process.argv[2] || 8085);
require('net').createServer((socket) => {
  require('readline').createInterface({ input: socket }).on('line', (line) => console.log(line));
}).listen(port, '127.0.0.1', () => console.log(`log server listening on 127.0.0.1:${port}`));
